/*
 * Small static helpers for display strings, Base64 text, MP3 tag checks and JSON cleanup. Each one
 * catches its own exceptions and falls back to a default or to its input instead of throwing.
 * check_mp3_licence and set_licence work as a pair: set_licence writes an id into an MP3 file's
 * song-title tag, and check_mp3_licence later reads that tag and compares it.
 */
package com.multiplatform.helper;

import android.util.Base64;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class MultiPlatformHelper {

	/**
	 * True only for text that parses to a positive int after trimming. " 5 " gives true; null,
	 * "NULL", blank, "0", "-3" and "abc" give false.
	 */
	public static boolean get_level(String str) {
		boolean is_level = false;
		try {
			int temp = 0;
			if (str != null && !str.toLowerCase().trim().equals("null")
					&& !str.trim().equals("") && !str.trim().equals("0")) {
				temp = Integer.valueOf(str.trim());

				if (temp > 0) {
					is_level = true;
				} else
					is_level = false;
			} else {
				is_level = false;
			}
		} catch (Exception e) {
		}

		return is_level;
	}

	/**
	 * Shortens counts with integer division: "1999" gives "1K", "2500000" gives "2M", and "999"
	 * stays "999". Text that does not parse comes back unchanged.
	 */
	public static String get_k(String str) {
		String result = "";
		long temp = 0;
		try {
			result = str;
			temp = Long.valueOf(str.trim());
			if (temp >= 1000000) {
				temp = temp / 1000000;
				result = temp + "M";
			} else if (temp >= 1000) {
				temp = temp / 1000;
				result = temp + "K";
			}

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Encodes the UTF-8 bytes with Base64.DEFAULT, which inserts line breaks into the output; on
	 * failure the input is returned.
	 */
	public static String base64encode(String normal) {
		String encode_str = normal;
		try {
			encode_str = Base64.encodeToString(normal.getBytes("UTF-8"),
					Base64.DEFAULT);
		} catch (Exception e) {
		}
		return encode_str;
	}

	/**
	 * Decodes Base64 to UTF-8 text; input that fails to decode is returned as it is.
	 */
	public static String base64decode(String base64) {
		String decode_str = base64;
		try {
			byte[] data = Base64.decode(base64, Base64.DEFAULT);
			decode_str = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		return decode_str;
	}

	/**
	 * False whenever the file, its tag or its title is missing or unreadable, since any exception
	 * leaves isExsit false.
	 */
	public static boolean check_mp3_licence(String localpath, String id) {
		boolean isExsit = false;
		try {
			File org = new File(localpath);

			IMusicMetadata metadata = new MyID3().read(org).getSimplified();
			String metadata_id = metadata.getSongTitle();
			if (metadata_id.equals(id)) {
				isExsit = true;
			} else {
				isExsit = false;
			}

		} catch (Exception e) {
		}
		return isExsit;
	}

	/**
	 * Writes id as the song title into the file at path, using the tags just read from that file;
	 * failures are swallowed.
	 */
	public static void set_licence(String path, String id) {
		try {

			File org = new File(path);
			MusicMetadataSet src_set = new MyID3().read(org);

			File dest = new File(path);
			MusicMetadata meta = new MusicMetadata("Stage");
			meta.setSongTitle(id);

			new MyID3().update(org, src_set, meta);
		} catch (Exception e) {
			int s = 0;
			s = s + 1;
		}
	}

	// An object that a reply sends as a quoted string, "{\"a\":\"b\"}", is put in place of that
	// string with its escapes undone one level: {"a":"b"}. Every other escape is left to the parser.
	private static final Pattern QUOTED_OBJECT = Pattern.compile("\"(\\{(?:[^\"\\\\]|\\\\.)*\\})\"");

	/**
	 * quoteReplacement keeps any $ or \ left in the object text literal in the output. Text with
	 * no quoted object is returned unchanged.
	 */
	public static String unquote_objects(String json) {
		Matcher quoted = QUOTED_OBJECT.matcher(json);
		StringBuffer unquoted = new StringBuffer();
		while (quoted.find())
			quoted.appendReplacement(unquoted, Matcher.quoteReplacement(quoted.group(1).replaceAll("\\\\([\"\\\\/])", "$1")));
		return quoted.appendTail(unquoted).toString();
	}

}
