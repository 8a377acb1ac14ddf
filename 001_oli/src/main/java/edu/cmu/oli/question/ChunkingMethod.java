/*
 * Defines three chunking strategies, each providing a Chunkifier for a given assessment and a
 * matching ChunkCounter. Choosing a constant therefore yields both objects of one strategy
 * together.
 */
package edu.cmu.oli.question;

public enum ChunkingMethod {
    
    ITEM_BY_ITEM {
        @Override
        public Chunkifier getChunkifier(Assessment assessment) {
            return new ItemByItemChunkifier(assessment);
        }
        
        @Override
        public ChunkCounter getChunkCounter() {
            return new ItemByItemChunkCounter();
        }
    },
    PAGE_BY_PAGE {
        @Override
        public Chunkifier getChunkifier(Assessment assessment) {
            return new PageByPageChunkifier(assessment);
        }
        
        @Override
        public ChunkCounter getChunkCounter() {
            return new PageByPageChunkCounter();
        }
    },
    ALL_AT_ONCE {
        @Override
        public Chunkifier getChunkifier(Assessment assessment) {
            return new AllAtOnceChunkifier(assessment);
        }
        
        @Override
        public ChunkCounter getChunkCounter() {
            return new AllAtOnceChunkCounter();
        }
    };
    
    /**
     * Every call builds a new instance and nothing is cached, so callers must not expect shared
     * state between calls.
     */
    public abstract Chunkifier getChunkifier(Assessment assessment);
    
    public abstract ChunkCounter getChunkCounter();
}
