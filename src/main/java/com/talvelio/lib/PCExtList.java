package com.talvelio.lib;

import java.util.ArrayList;

/**
 * It is a special collection of string, that extends basic interface. It is a wrapper for {@link ArrayList} < {@link String} >.
 */
public class PCExtList extends ArrayList<String> {

	/**
	 * Check if some of items contain string, which is part of current string 
	 * @param  a string, which must contain from itself string, that contained inside of this list 
	 * @return {@code true} if some of item inside list contain this string as part of : 
	 * "bundbank regular expression" some of key must be contained by "bundbank re" 
	 * */
	public boolean containsPartOf(String text) {
		// Tests whether an item is a substring of the argument, not the reverse; an empty item
		// matches any argument.
		for (String item : this){
			if (text.contains(item))
				return true;
		}
		return false;
	}
	
	
	/**
	 * Check if some of items contain that string is part of current string 
	 * @param  a string, which must contain from itself string, that contained inside of this list 
	 * @return {@code index} (not -1) of record, if some of item inside list contain this string as part of or -1 : 
	 * "bundbank regular expression" some of key must be contained by "bundbank re" 
	 * */
	public int recordContainsPartOf(String text) {
		// Returns the first match in list order; an empty list returns -1 without reading
		// text.
		for (int i=0; i < size(); i++){
			if (text.contains(get(i)))
				return i;
		}
		return -1;
	}
	

	/**
	 * Check if some of items contain that string 
	 * @param  a string, that search in stored list
	 * @return {@code index} (not -1) of record, if some of item inside list contain this string or -1 : 
	 * "bundbank regular expression" some of key must be contained by "bundbank re"
	 * */
	public int containsRecord(String text) {
		for (int i=0; i < size(); i++){
			// The direction is reversed here: the argument must occur inside an item.
			if (get(i).contains(text))
				return i;
		}
		return -1;
	}


	/**
	 * Check if some of items is begging of current string 
	 * @param  a string, which must have as beginning some of string that contained inside of this list 
	 * @return {@code true} if some of item inside list is beginning of this string : 
	 * "bundbank regular expression" some of key must be in bundbank re of "bundbank regular expression" 
	 * */
	public boolean hasBeginningOf(String text) {
		// An empty item is a prefix of every string, so it always matches.
		for (String item : this){
			if (text.startsWith(item))
				return true;
		}
		return false;
	}
	
/**
 * Check if some of items is begging of current string 
 * @param  a string, which must have as beginning some of string that contained inside of this list 
 * @return {@code index} of string in list, that is beginning of this string or -1 if no items of list is not beginning 
 * "bundbank regular expression" some of key must be in bundbank re of "bundbank regular expression" 
 * */
	public int getBeginningOf(String text) {
		// Earlier items win when several items are prefixes of the argument.
		for (int i=0; i < size(); i++){
			if (text.startsWith(get(i)))
				return i;
		}
		return -1;
	}
}
