/*
 * Loads a resource file into a StringBuffer, reusing the canvas text cache, and reads it either as
 * binary data or as text through a shared read position pos. Mode 1 parses decimal numbers as
 * text; for numbers any other mode reads little-endian bytes. skipLine and skipWhitespace work
 * only for modes other than 0, and readLine splits on zero bytes in mode 0 and on line breaks
 * otherwise. Text-mode number and line reads leave pos unchanged, so callers move past them with
 * skipLine or skipWhitespace.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class DataReader {
	
	private int charSpace;
	private int charTab;
	private int charCarriageReturn;
	private int charNewLine;
	private int digitZero;
	private int digitNine;
	private int charMinus;
	
	private BaseGameCanvas parent;
	public int length;
	private StringBuffer file;
	public int pos;
	
	private String fileName;
	private int mode;
	
	public DataReader(BaseGameCanvas parent, String fileName, int mode) {
		charSpace = 32;
		charTab = 9;
		charCarriageReturn = 13;
		charNewLine = 10;
		digitZero = 48;
		digitNine = 57;
		charMinus = 45;
		
		length = 0;
		
		this.parent = parent;
		pos = 0;
		this.fileName = fileName;
		this.mode = mode;
		
		// A file already read once is reused from the canvas cache instead of the resource being
		// opened again.
		file = this.parent.getText(this.fileName);
		
		if(file != null) {
			length = file.length();
			return;
		}
		
		InputStream input;
		int data;
		
		try {
			input = this.getClass().getResourceAsStream("/" + this.fileName);
			
			file = new StringBuffer();
			// A missing resource is reported like a read error: file stays empty, length stays 0,
			// and nothing is cached.
			if(input == null) throw new IOException();
			
			while((data = input.read()) != -1) {
				// Each byte becomes one char from 0 to 255, so charAt later gives back the
				// original byte value.
				file.append((char)data);
			}
			
			length = file.length();
			
			input.close();
			
			this.parent.cacheText(file, this.fileName);
		} catch(IOException ie) {
			this.parent.setError("file: " + this.fileName);
		}
	}
	
	public final byte readByte() {
		// Past the end this returns 0 instead of throwing.
		if(pos >= this.length) return 0;
		return (byte)file.charAt(pos ++);
	}
	
	public final void readBytes(byte[] b, int howMany) {
		int q = 0;
		
		while(howMany-- > 0) {
			// Stops early at the end of the data, leaving the remaining elements of b as they
			// were.
			if(pos >= this.length) return;
			b[q ++] = (byte)(file.charAt(pos ++) & 0xFF);
		}
	}
	
	public final int readInt() {
		boolean done = false;
		int data = 0;
		int start = pos;
		
		if(mode == 1) {
			// text mode parses ahead without moving pos
			int cursor = start;
			
			while(!done) {
				data = ((byte)file.charAt(cursor) & 0xFF);
				
				// Digits and '-' are collected; "-12 " gives the text "-12" and returns -12. A
				// number that runs up to the very end of the data returns 0.
				if(!((data >= digitZero && data <= digitNine) || data == charMinus)) {
					done = true;
				}else {
					cursor ++;
					
					if(cursor >= length) return 0;
				}
			}
			
			if(cursor - start <= 0) return 0;
			
			char c[] = new char[cursor - start];
			file.getChars(start, cursor, c, 0);
			
			return Integer.parseInt(new String(c));
		} else {
			int p1 = ((byte)file.charAt(pos ++) & 0xFF);
			int p2 = ((byte)file.charAt(pos ++) & 0xFF);
			int p3 = ((byte)file.charAt(pos ++) & 0xFF);
			int p4 = ((byte)file.charAt(pos ++) & 0xFF);
			
			// Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
			return (p1 | (p2 << 8) | (p3 << 16) | (p4 << 24));
		}
	}
	
	public final int readShort() {
		boolean done = false;
		int data = 0;
		int start = pos;
		
		if(mode == 1) {
			// text mode parses ahead without moving pos
			int cursor = start;
			
			while(!done) {
				data = ((byte)file.charAt(cursor) & 0xFF);
				
				if(!((data >= digitZero && data <= digitNine) || data == charMinus)) {
					done = true;
				}else {
					cursor ++;
					
					if(cursor >= length) return 0;
				}
			}
			
			if(cursor - start <= 0) return 0;
			
			char c[] = new char[cursor - start];
			file.getChars(start, cursor, c, 0);
			
			return Integer.parseInt(new String(c));
		} else {
			int p1 = ((byte)file.charAt(pos ++) & 0xFF);
			int p2 = ((byte)file.charAt(pos ++) & 0xFF);
			
			// Bytes 34 12 give 0x1234; the value is not sign-extended, so the range is 0..65535.
			return (p1 | (p2 << 8));
		}
	}
	
	public final boolean skipLine() {
		boolean done = false;
		int data = 0;
		
		// Mode 0 is binary data, where lines are not used.
		if(mode == 0) return false;
		
		while(!done) {
			data = ((byte)file.charAt(pos) & 0xFF);
			
			if(data != charNewLine) {
				pos ++;
				
				if(pos >= length) return false;
			}else done = true;
		}
		
		pos ++;
		
		// pos now points after the newline; false means nothing follows it.
		if(pos < length) return true;
		else return false;
	}
	
	public final boolean skipWhitespace() {
		boolean done = false;
		int data = 0;
		
		if(mode == 0) return false;
		
		while(!done) {
			data = ((byte)file.charAt(pos) & 0xFF);
			
			if(	data != charSpace &&
				data != charTab && 
				data != charCarriageReturn &&
				data != charNewLine) {
					done = true;
			}else {
				pos ++;
				
				if(pos >= length) return false;
			}
		}	
		
		// On true, pos is on the first non-whitespace character; false means the data ended in
		// whitespace.
		return true;
	}
	
	public final String readLine() {
		boolean done = false;
		int data = 0;
		int start = pos;
		
		if(mode == 0) {
			while(true) {
				data = ((byte)file.charAt(pos) & 0xFF);
				
				// Mode 0 strings end at a zero byte, which is consumed; reaching the end without
				// one returns ":end".
				if(data == 0) {
					char c[] = new char[pos - start];
					file.getChars(start, pos, c, 0);
					pos ++;
					return new String(c);
				} else {					
					pos ++;
					
					if(pos >= length) {
						return ":end";
					}
				}
			}
		}
		
		// text mode reads the line without moving pos
		int cursor = start;
		
		while(!done) {
			data = ((byte)file.charAt(cursor) & 0xFF);
			
			if(data != charCarriageReturn && data != charNewLine) {
				cursor ++;
				
				// A last line without a trailing line break returns ":end" rather than its text.
				if(cursor >= length) return ":end";
			}else done = true;
		}	
				
		char c[] = new char[cursor - start];
		file.getChars(start, cursor, c, 0);
		
		return new String(c);
	}
	
}
