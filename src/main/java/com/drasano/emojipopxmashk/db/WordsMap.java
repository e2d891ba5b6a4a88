/*
 * Holds one wordsmap row: its id, a mapping key and a block of newline-separated words.
 */
package com.drasano.emojipopxmashk.db;

import java.util.HashSet;

public class WordsMap {
	private long id;
	private String mapping;
	private String words;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public String getWords() {
		return words;
	}

	/**
	 * Splits on "\n" only, so duplicate lines collapse to one entry and an empty string yields a
	 * set holding just the empty string.
	 */
	public HashSet<String> getWordSet() {
		String[] lines = words.split("\n");
		HashSet<String> wordSet = new HashSet<String>();
		for(String w:lines){
			wordSet.add(w);
		}
		return wordSet;
	}
	
	public void setWords(String words) {
		this.words = words;
	}
	
	public String getMapping() {
		return mapping;
	}
	
	public void setMapping(String mapping) {
		this.mapping = mapping;
	}
}
