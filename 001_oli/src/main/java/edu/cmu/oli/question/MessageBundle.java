/*
 * Gathers messages grouped by property name, keeping each property's messages in insertion order
 * and allowing duplicates. The stored messages act as keys into a resource bundle named after this
 * class, loaded once for the class; messagesText and toMessageString turn them into display text,
 * while toString shows the raw keys. Equality and hashing depend only on the stored map.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public final class MessageBundle implements Serializable {

    /**
     * Loaded during class initialisation, so a missing bundle with this base name makes the class
     * fail to initialise.
     */
    private static final ResourceBundle messagesText = ResourceBundle.getBundle(MessageBundle.class.getName());    

    private static Logger log = Logger.getLogger(MessageBundle.class);
    
    private Map<String, List<String>> messages;
    
    public MessageBundle() {
        this.messages = new HashMap<String, List<String>>();
    }
    
    /**
     * The list for a property is created on first use, and later messages for it are appended in
     * order.
     */
    public void add(String property, String message) {
        log.trace("add(): property=" + property + ", message=" + message);
        
        List<String> ls = this.messages.get(property);
        
        if (ls == null) {
            ls = new ArrayList<String>();
            this.messages.put(property, ls);
        }
        
        ls.add(message);
    }
    
    /**
     * Returns the removed list, or null when the property had none.
     */
    public List<String> remove(String property) {
        return this.messages.remove(property);
    }
    
    public void clear() {
        this.messages.clear();
    }
    
    public Iterator<String> properties() {
        return this.messages.keySet().iterator();
    }
    
    /**
     * An unknown property yields an empty iterator rather than null.
     */
    public Iterator<String> messages(String property) {
        List<String> ls = this.messages.get(property);    
        
        if (ls == null) ls = Collections.emptyList();
        
        return ls.iterator();
    }
    
    /**
     * Only messages found as keys in the resource bundle are returned, translated; others are
     * dropped silently. Order follows the hash map's iteration, so it is not insertion order
     * across properties.
     */
    public List<String> messagesText() {
        List<String> hits = new ArrayList<String>();
        
        for (Map.Entry<String, List<String>> entry: this.messages.entrySet()) {
            String property = entry.getKey();
            
            for (String message: entry.getValue()) {
                if (messagesText.containsKey(message)) {
                    hits.add(messagesText.getString(message));
                }
            }
        }
        
        return hits;
       
    }

    /**
     * Joins the translated texts with commas and no spaces; for texts A and B it gives [A,B], and
     * with none it gives [].
     */
    public String toMessageString() {
    	StringBuilder sb = new StringBuilder("[");
    	
    	Iterator<String> iter = this.messagesText().iterator();
    	
    	while (iter.hasNext()) {
    		sb.append(iter.next());
    		
    		if (iter.hasNext()) sb.append(",");
    	}
    	sb.append("]");
    	
    	return sb.toString();
    }
    
    public boolean isEmpty() {
        return this.messages.isEmpty();
    }
    
    /**
     * Counts messages, not properties: two under one property and one under another give three.
     */
    public int size() {
        int count = 0;
        
        for (List<String> ls: this.messages.values()) {
            count += ls.size();
        }
        
        return  count;
    }
    
    public int size(String property) {
        List<String> ls = this.messages.get(property);
        
        return ls == null ? 0 : ls.size();
    }
    
    @Override
    public String toString() {
    
        StringBuilder sb = new StringBuilder("[");
        
        // Entries are written back to back with no separator between properties, such as
        // [a=(x,y)b=(z)].
        for (Map.Entry<String, List<String>> entry: this.messages.entrySet()) {
            sb.append(entry.getKey()).append("=(");
            
            for (Iterator<String> iter = entry.getValue().iterator(); iter.hasNext();) {
                sb.append(iter.next());
                
                if (iter.hasNext()) sb.append(",");
            }
            
            sb.append(")");
        }
        
        sb.append("]");
        
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + this.messages.hashCode();
        return hash;
    }
 
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (!(obj instanceof MessageBundle)) return false;
        
        MessageBundle other = (MessageBundle)obj;
        
        if (!this.messages.equals(other.messages)) return false;
        
        return true;
    }
}
