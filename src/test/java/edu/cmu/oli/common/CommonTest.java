/*
 * Four independent JUnit tests, each covering one common utility: the FilePath tree, the
 * folder-backed remote file store, CompositeIterator and XMLDocumentParser. The TemporaryFolder
 * rule gives each test a fresh directory that is deleted after the test.
 */
package edu.cmu.oli.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.JDOMException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.common.remote.RemoteInputStream;
import edu.cmu.oli.common.remote._FolderFileStore;
import edu.cmu.oli.common.util.CompositeIterator;
import edu.cmu.oli.common.xml.XMLDocumentParser;

public class CommonTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void filePathBuildsAndResolvesATree() {
		FilePath root = new FilePath('/');
		FilePath icon = root.addChildren("webcontent/images/icon.png");
		root.addChildren("webcontent/a.css");

		assertEquals("webcontent/images/icon.png", icon.getHref());
		assertEquals("icon.png", icon.getName());
		assertFalse(icon.isDirectory());
		FilePath web = root.resolve("webcontent");
		assertTrue(web.isDirectory());
		// Adding a path that already exists returns the existing node instead of creating a
		// duplicate.
		assertSame(icon, root.addChildren("webcontent/images/icon.png"));
		assertSame(icon, web.resolve("images/icon.png"));
		// From the file, the first ".." reaches images and the second reaches webcontent.
		assertSame(web, icon.resolve("../.."));
		// A leading "/" resolves from the tree root even when called on web, and "." segments are
		// skipped.
		assertSame(icon, web.resolve("/webcontent/images/./icon.png"));
		assertNull(root.resolve("webcontent/missing.png"));
		// Resolving a missing name, or going above the root, gives null instead of throwing.
		assertNull(root.resolve(".."));

		List names = new ArrayList();
		for (Iterator i = web.children(); i.hasNext();)
			names.add(((FilePath) i.next()).getName());
		// The images directory was added before a.css, so this expects children in name order, not
		// insertion order.
		assertEquals(Arrays.asList("a.css", "images"), names);
	}

	@Test
	public void folderFileStoreServesFilesInsideItsFolderOnly() throws Exception {
		File folder = tmp.newFolder("store");
		Files.write(new File(folder, "a.txt").toPath(), "abcdef".getBytes());
		// secret.txt is a sibling of the store folder, so "../secret.txt" names a real file just
		// outside it.
		tmp.newFile("secret.txt");
		_FolderFileStore store = new _FolderFileStore(folder);
		try {
			RemoteInputStream in = store.getRemoteInputStream("a.txt");
			// Each read returns up to 4 bytes: the 6-byte file gives "abcd", then the remaining
			// "ef", then null at the end.
			assertArrayEquals("abcd".getBytes(), in.read(4));
			assertArrayEquals("ef".getBytes(), in.read(4));
			assertNull(in.read(4));

			assertFalse(store.containsFile("../secret.txt"));
			try {
				store.getRemoteInputStream("../secret.txt");
				fail("a path outside the folder was served");
			} catch (FileNotFoundException expected) {
			}

			store.invalidate();
			assertFalse(store.isValid());
			try {
				store.containsFile("a.txt");
				fail("an invalidated store was used");
			} catch (IllegalStateException expected) {
			}
		} finally {
			// The store is exported as a remote object, so it is unexported by force even if an
			// assertion fails.
			UnicastRemoteObject.unexportObject(store, true);
		}
	}

	@Test
	public void compositeIteratorRemovesFromTheSourceOfTheLastElement() {
		List first = new ArrayList(Arrays.asList("a"));
		List second = new ArrayList(Arrays.asList("b", "c"));
		Iterator i = new CompositeIterator(first.iterator(), second.iterator());
		try {
			// Calling remove before any next throws IllegalStateException.
			i.remove();
			fail("remove before next");
		} catch (IllegalStateException expected) {
		}
		List seen = new ArrayList();
		while (i.hasNext()) {
			Object next = i.next();
			seen.add(next);
			// Removing "b" affects only the second list, the source of the last element returned,
			// and the iteration still goes on to "c".
			if ("b".equals(next))
				i.remove();
		}
		assertEquals(Arrays.asList("a", "b", "c"), seen);
		assertEquals(Arrays.asList("a"), first);
		assertEquals(Arrays.asList("c"), second);
	}

	@Test
	public void xmlDocumentParserRejectsAnInvalidDocument() throws Exception {
		File doc = tmp.newFile("doc.xml");
		// The inline DTD requires a to hold one b, so the document is well-formed but invalid
		// because of the undeclared c.
		Files.write(doc.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE a [<!ELEMENT a (b)><!ELEMENT b EMPTY>]>\n"
				+ "<a><c/></a>").getBytes());
		XMLDocumentParser parser = new XMLDocumentParser();
		// With the flag false the document parses; with true the DTD violation raises a
		// JDOMException.
		assertEquals("a", parser.parseDocument(doc, false).getRootElement().getName());
		try {
			parser.parseDocument(doc, true);
			fail("an invalid document was accepted");
		} catch (JDOMException expected) {
		}
	}
}
