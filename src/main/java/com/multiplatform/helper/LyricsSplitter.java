/*
 * Breaks one lyric line into two when it would be too wide. split measures the text with a Paint
 * at the given text size and returns it unchanged if it fits in 294 pixels. Otherwise it searches
 * outward from the middle for a character to break at, taking the nearest one and the left side on
 * a tie. Where no such character lies close enough, the text is cut exactly at the middle.
 */
package com.multiplatform.helper;

import android.graphics.Paint;

public class LyricsSplitter {
	/**
	 * size is a text size in pixels, passed to Paint.setTextSize. The result holds at most one
	 * inserted newline. An empty string measures 0 and comes back as it is.
	 */
	public static String split (String target , float size) {
		float pixelsWidth = measureString(target , size);
		// A fixed pixel limit, not scaled by screen density or by the size argument.
		int max_width = 294;
		// Text that fits skips to the final return, which hands back target unchanged.
		if (pixelsWidth <= max_width) {
			
		}else {
			String result_str = target;
			// The search starts at the middle index. Example: "hello world foo" has length 15, so
			// center_point is 7 and the loop runs for gap 0, 1 and 2.
			int center_point = target.length()/2;
			int gap = 0;
			// At each gap the left candidate center_point - gap is checked first, then the right
			// one center_point + gap + 1. In the example, indices 7 and 8 are tried first, then 6
			// and 9; at gap 2 index 5 is a space, giving "hello\nworld foo". The bound gap <
			// center_point / 2 keeps both candidates inside the string, with the right index
			// always below the length.
			while (gap < center_point / 2) {
				// A space, or the ideographic space U+3000 checked next, is dropped: the first
				// line ends before it and the second starts after it. trim only strips characters
				// up to U+0020, so U+3000 is removed by this skip and not by trim.
				if (target.charAt(center_point - gap) == ' ') {
					result_str = target.substring(0, center_point - gap).trim()+"\n"+target.substring(center_point - gap +1, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '\u3000') {
					result_str = target.substring(0, center_point - gap).trim()+"\n"+target.substring(center_point - gap +1, target.length()).trim();
					return result_str;
				}
				else if (target.charAt(center_point - gap) == '(') {
					// An opening bracket, in ASCII or full-width form, or a slash moves to the
					// start of the second line.
					result_str = target.substring(0, center_point - gap).trim()+"\n"+target.substring(center_point - gap , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '<') {
					result_str = target.substring(0, center_point - gap).trim()+"\n"+target.substring(center_point - gap , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '[') {
					result_str = target.substring(0, center_point - gap).trim()+"\n"+target.substring(center_point - gap , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '{') {
					result_str = target.substring(0, center_point - gap).trim()+"\n"+target.substring(center_point - gap , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '（') {
					result_str = target.substring(0, center_point - gap).trim()+"\n"+target.substring(center_point - gap , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '【') {
					result_str = target.substring(0, center_point - gap).trim()+"\n"+target.substring(center_point - gap , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '〖') {
					result_str = target.substring(0, center_point - gap).trim()+"\n"+target.substring(center_point - gap , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '「') {
					result_str = target.substring(0, center_point - gap).trim()+"\n"+target.substring(center_point - gap , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '/') {
					result_str = target.substring(0, center_point - gap).trim()+"\n"+target.substring(center_point - gap , target.length()).trim();
					return result_str;
				}
				else if (target.charAt(center_point - gap) == ')') {
					// A closing bracket, comma or full stop stays at the end of the first line,
					// which runs through it; the second line starts just after it.
					result_str = target.substring(0, center_point - gap+1).trim()+"\n"+target.substring(center_point - gap+1, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '>') {
					result_str = target.substring(0, center_point - gap+1).trim()+"\n"+target.substring(center_point - gap+1, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == ']') {
					result_str = target.substring(0, center_point - gap+1).trim()+"\n"+target.substring(center_point - gap+1, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '}') {
					result_str = target.substring(0, center_point - gap+1).trim()+"\n"+target.substring(center_point - gap+1, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '）') {
					result_str = target.substring(0, center_point - gap+1).trim()+"\n"+target.substring(center_point - gap+1, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '】') {
					result_str = target.substring(0, center_point - gap+1).trim()+"\n"+target.substring(center_point - gap+1, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '〗') {
					result_str = target.substring(0, center_point - gap+1).trim()+"\n"+target.substring(center_point - gap+1, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '」') {
					result_str = target.substring(0, center_point - gap+1).trim()+"\n"+target.substring(center_point - gap+1, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == ',') {
					result_str = target.substring(0, center_point - gap+1).trim()+"\n"+target.substring(center_point - gap+1, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '，') {
					result_str = target.substring(0, center_point - gap+1).trim()+"\n"+target.substring(center_point - gap+1, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point - gap) == '。') {
					result_str = target.substring(0, center_point - gap+1).trim()+"\n"+target.substring(center_point - gap+1, target.length()).trim();
					return result_str;
				}
				
				
				//right
				else if (target.charAt(center_point + gap+1) == ' ') {
					// A space here ends the first line before it; the second line starts at the
					// index after it, hence +2.
					result_str = target.substring(0, center_point + gap+1).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '\u3000') {
					result_str = target.substring(0, center_point + gap+1).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '(') {
					// The opening mark begins the second line, so both substrings meet at its
					// index.
					result_str = target.substring(0, center_point + gap+1).trim()+"\n"+target.substring(center_point + gap+1 , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '<') {
					result_str = target.substring(0, center_point + gap+1).trim()+"\n"+target.substring(center_point + gap+1 , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '[') {
					result_str = target.substring(0, center_point + gap+1).trim()+"\n"+target.substring(center_point + gap+1 , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '{') {
					result_str = target.substring(0, center_point + gap+1).trim()+"\n"+target.substring(center_point + gap+1 , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '（') {
					result_str = target.substring(0, center_point + gap+1).trim()+"\n"+target.substring(center_point + gap+1 , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '【') {
					result_str = target.substring(0, center_point + gap+1).trim()+"\n"+target.substring(center_point + gap+1 , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '〖') {
					result_str = target.substring(0, center_point + gap+1).trim()+"\n"+target.substring(center_point + gap+1 , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '「') {
					result_str = target.substring(0, center_point + gap+1).trim()+"\n"+target.substring(center_point + gap+1 , target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '/') {
					result_str = target.substring(0, center_point + gap+1).trim()+"\n"+target.substring(center_point + gap+1 , target.length()).trim();
					return result_str;
				}
				
				else if (target.charAt(center_point + gap+1) == ')') {
					// The closing mark ends the first line; +2 puts the cut just past it.
					result_str = target.substring(0, center_point + gap+2).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '>') {
					result_str = target.substring(0, center_point + gap+2).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == ']') {
					result_str = target.substring(0, center_point + gap+2).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '}') {
					result_str = target.substring(0, center_point + gap+2).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '）') {
					result_str = target.substring(0, center_point + gap+2).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '】') {
					result_str = target.substring(0, center_point + gap+2).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '〗') {
					result_str = target.substring(0, center_point + gap+2).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '」') {
					result_str = target.substring(0, center_point + gap+2).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == ',') {
					result_str = target.substring(0, center_point + gap+2).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '，') {
					result_str = target.substring(0, center_point + gap+2).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}else if (target.charAt(center_point + gap+1) == '。') {
					result_str = target.substring(0, center_point + gap+2).trim()+"\n"+target.substring(center_point + gap+2, target.length()).trim();
					return result_str;
				}
				
				// Widens the search by one character on each side.
				gap = gap + 1;
			}
			// No break character lies in the searched range, so the text is cut at the exact
			// middle without trimming, which can split a word. Strings shorter than four
			// characters always end here, since center_point / 2 is 0 and the loop never runs.
			result_str = target.substring(0, center_point)+"\n"+ target.substring(center_point, target.length());
			return result_str;
		}
		return target;
	}
	 
	 /**
	  * Width in pixels of text drawn at size with antialiasing; a new Paint is built on each call,
	  * so calls share no state.
	  */
	 private static float measureString(String text, float size) {
	        //create a new Paint instance
	        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        //set the text Size to the Paint object
	        mTextPaint.setTextSize(size);
	       
	        //create a measured text using the Paint object
	        return mTextPaint.measureText(text);
	    }
	
}
