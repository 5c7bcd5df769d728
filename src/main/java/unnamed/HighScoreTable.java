/*
 * Keeps a fixed number of high scores, highest first, in parallel score and name arrays mirrored
 * to an RMS record store, and lets the player spell a name letter by letter. Records 1 to
 * slotCount each hold one entry as an int and a UTF string, and record slotCount+1 holds the
 * version. The arrays are read only on the first successful openStore; after that, insertScore and
 * save write through to the existing records. Expected flow: set score, test isHighScore, call
 * drawNameEntry every frame while the letter and cursor methods edit the name, then submit.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreTable
{

	/**
	 * Parallel arrays indexed by rank; slot i is stored in record i+1.
	 */
	private int[] scores;
    private String[] names;
    private RecordStore store;
    /**
     * Set once the arrays have been read from or seeded into the store, so later opens skip
     * reading.
     */
    private boolean loaded;
    /**
     * Filled with 'A's by the first drawNameEntry; the cursor methods call charAt on it, so they
     * need it to hold nameLength characters already.
     */
    public String nameInput;
    private int nameLength;
    
	private String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890 ";
	/**
	 * Index into alphabet of the letter under the cursor; drawNameEntry copies it into nameInput.
	 */
	private int charIndex;
    private int cursor;
    /**
     * Score waiting to be ranked; insertScore resets it to 0 once it is placed.
     */
    public int score;
    public byte slotCount;
    private String storeName;
    public int version = 1;

    public HighScoreTable(int slots, String name)
    {
        slotCount = (byte)slots;
        storeName = name;
        scores = new int[slotCount];
        names = new String[slotCount];
        nameInput = "";
        charIndex = 0;
        cursor = 0;
        score = 0;
        nameLength = 6;	
    }

    public final void prevChar()
    {
    	// Wraps both ways over the 37-character alphabet, so stepping back from 'A' gives the
    	// space.
    	charIndex -= 1;
        if(charIndex < 0)
            charIndex = alphabet.length() - 1;
    }

    public final void nextChar()
    {
    	charIndex += 1;
        if(charIndex > alphabet.length() - 1)
            charIndex = 0;
    }

    public final void prevPosition()
    {
    	// After the clamped move, charIndex is set to the alphabet position of the letter already
    	// at the cursor, so the selector starts on it instead of overwriting it.
    	cursor -= 1;
    	if (cursor < 0) cursor = 0;
    	charIndex = 0;
    	while (charIndex < alphabet.length())
    	{
    		if (nameInput.charAt(cursor) - alphabet.charAt(charIndex) == 0)
    			return;
    		charIndex += 1;
    	}
    }

    public final void nextPosition()
    {
    	cursor += 1;
    	if (cursor > nameLength - 1) cursor = nameLength - 1;
    	charIndex = 0;
    	while (charIndex < alphabet.length())
    	{
    		if (nameInput.charAt(cursor) - alphabet.charAt(charIndex) == 0)
    			return;
    		charIndex += 1;
    	}
    }

    public final void submit()
    {
        insertScore(nameInput);
    }

    public final boolean isHighScore()
    {
    	// Strictly greater, so a score equal to the lowest entry does not qualify; e.g. scores
    	// {500, 300, 0} and score 0 give false.
    	for(int slot = 0; slot < slotCount; slot += 1)
    		if(score > scores[slot])
    			return true;

        return false;
    }

    public final void drawNameEntry(GfxContext g, int x, int y, int initialLength, int spacing)
    {
    	// chars is rebuilt from nameInput each call and the selected letter is written at the
    	// cursor, so drawing also commits the selection; a non-empty nameInput shorter than
    	// initialLength makes substring throw.
    	char[] chars = new char[initialLength];
        nameLength = initialLength;

        if (nameInput.length() < 1)
        {
            for (int i = 0; i < initialLength; i++)
            	chars[i] = 'A';
            nameInput = String.valueOf(chars);
        }

        for(int i = 0; i < initialLength; i += 1)
        {
        	int charX = x + i * spacing;

        	drawShadowText(charX, y, nameInput.substring(i, i + 1), g);
            chars[i] = nameInput.charAt(i);
        }

        x += cursor * spacing;
        g.setRgbColor(255, 255, 255);
        drawShadowText(x, y, alphabet.substring(charIndex, charIndex + 1), g);
        g.setClipRect(x - 3, y - 2 + 1, spacing + 2, 18);
        g.drawRect(x - 3, y - 2 + 1, spacing - 10, 16);
        chars[cursor] = alphabet.charAt(charIndex);
        nameInput = String.valueOf(chars);
    }

    private static void drawShadowText(int x, int y, String text, GfxContext graphics)
    {
    	graphics.setColor(0);
        graphics.drawText(text, x + 1, y + 1);
        graphics.setColor(0xffffff);
        graphics.drawText(text, x, y);
    }

    public final void drawScores(BitmapFont font, GfxContext g, int top, int rowHeight)
    {
    	// Opening and closing once loads the arrays (or seeds an empty store) without keeping the
    	// store open.
    	if(!loaded)
        {
            openStore();
            closeStore();
        }

    	// Rows are spaced rowHeight apart below top, and slotCount rows are drawn.
    	int goal = rowHeight * slotCount;
        int row = 0;
        // i runs rowHeight, 2*rowHeight, ... slotCount*rowHeight while row counts from 0; e.g.
        // rowHeight 20 and 5 slots put rows at top+20 to top+100, with scores right-aligned to end
        // at x 164.
        for(int i = rowHeight; i <= goal; i += rowHeight)
        {
        	font.drawString(14, top + i, Integer.toString(row + 1) + ".", g);
            font.drawString(40, top + i, names[row], g);
            String text = Integer.toString(scores[row]);
            font.drawString(160 + 4 - font.measureWidth(text), top + i, text, g);
            row++;
        }
    }

    /**
     * Leaves an open store as it is; otherwise opens it, reading it on first use.
     */
    public final void ensureStoreOpen()
    {
        if(store == null)
            openStore();
    }

    /**
     * Rewrites every slot and the version record with setRecord, so the records must already
     * exist, as createEmptyStore makes them. All exceptions are swallowed, so a failure part way
     * leaves earlier records written and later ones unchanged.
     */
    public final void save()
    {
        try
        {        	
        	for(int i = 0; i < slotCount; i += 1)
	        {
        		byte buffer[];
                try
                {
                	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                	DataOutputStream outStream = new DataOutputStream(byteStream);
                	outStream.writeInt(scores[i]);
                	outStream.writeUTF(names[i]);
                	buffer = byteStream.toByteArray();
                	outStream.close();
                }
                catch(IOException ioexception)
                {
                    throw new RecordStoreException();
                }
                store.setRecord(i + 1, buffer, 0, buffer.length);
	        }
        	
        	//save version
        	byte buffer[];
            try
            {
            	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            	DataOutputStream outStream = new DataOutputStream(byteStream);
            	outStream.writeInt(version);
            	outStream.writeUTF("EM");
            	buffer = byteStream.toByteArray();
            	outStream.close();
            }
            catch(IOException ioexception)
            {
                throw new RecordStoreException();
            }
            store.setRecord(slotCount + 1, buffer, 0, buffer.length);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Puts score in front of the first entry it beats, keeping the order highest first and
     * dropping the last entry. Example: scores {500, 300, 100} with score 400 stops at i=1, moves
     * 300 into slot 2, then writes 400 into slot 1. If nothing is beaten, nothing changes and
     * score is kept.
     */
    private void insertScore(String name)
    {
        try
        {
            if(store == null)
                openStore();

            for(int i = 0; i < slotCount; i += 1)
            {
            	if(score > scores[i])
                {
                	// Shifts from the bottom up so each entry is copied before it is overwritten,
                	// writing each moved entry to its record.
                	for(int j = slotCount - 1; j > i; j -= 1)
                    {
                		scores[j] = scores[j - 1];
                		names[j] = names[j - 1];
                        byte buffer[];
                        try
                        {
                        	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        	DataOutputStream outStream = new DataOutputStream(byteStream);
                        	outStream.writeInt(scores[j]);
                        	outStream.writeUTF(names[j]);
                        	buffer = byteStream.toByteArray();
                        	outStream.close();
                        }
                        catch(IOException ioexception)
                        {
                            throw new RecordStoreException();
                        }
                        store.setRecord(j + 1, buffer, 0, buffer.length);
                    }

                    byte buffer[];
                    try
                    {
                    	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    	DataOutputStream outStream = new DataOutputStream(byteStream);
                    	outStream.writeInt(score);
                    	outStream.writeUTF(name);
                    	buffer = byteStream.toByteArray();
                    	outStream.close();
                    }
                    catch(IOException ioexception)
                    {
                        throw new RecordStoreException();
                    }
                    // The record is written before the arrays take the new entry; a
                    // RecordStoreException anywhere ends the insert and is ignored.
                    store.setRecord(i + 1, buffer, 0, buffer.length);
                    
                    scores[i] = score;
                    names[i] = name;
                    score = 0;
                    cursor = 0;
                    return;
                }
            }
        } 
        catch(RecordStoreException recordstoreexception)
        {
        }
    }

    /**
     * Opens or creates the named store. An empty store is seeded with slotCount+1 records and then
     * saved; otherwise records 1 to slotCount fill the arrays and record slotCount+1 gives
     * version. loaded is set only when no RecordStoreException occurred, so a failed read is tried
     * again on the next open.
     */
    private void openStore()
    {
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            // Already loaded: only the handle is needed, and the arrays in memory are kept.
            if(loaded)
                return;

            if(store.getNumRecords() == 0) {
            	createEmptyStore();
            	save();
        	}
            else
        	{
	            for(int i = 0; i < slotCount; i++)
	            {
	            	byte buffer[];
	                if((buffer = store.getRecord(i + 1)) != null)
	                    try
	                    {
	                    	ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
	                    	DataInputStream inStream = new DataInputStream(byteStream);
	                    	scores[i] = inStream.readInt();
	                    	names[i] = inStream.readUTF();
	                    	inStream.close();
	                    }
	                    catch(IOException exception){}
	            }
	            
	            //read version
	            byte buffer[];
                if((buffer = store.getRecord(slotCount + 1)) != null)
                    try
                    {
                    	ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
                    	DataInputStream inStream = new DataInputStream(byteStream);
                    	version = inStream.readInt();
                    	inStream.close();
                    }
                    catch(IOException exception){}
        	}

            loaded = true;
        }
        catch(RecordStoreException recordstoreexception)
        {
        }
    }

    /**
     * Setting store to null lets ensureStoreOpen and insertScore reopen it later.
     */
    private void closeStore()
    {
        if(store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception) { }
            store = null;
        }
    }

    /**
     * Adds slotCount records of score 0 and name EMPTY, matching the arrays, then the version
     * record; IDs come from addRecord, so slots line up with IDs 1 upward only in a store that was
     * empty, as openStore checks first.
     */
    private void createEmptyStore()
    {
    	
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream outStream = new DataOutputStream(byteStream);

        try
        {
        	byte emptyRecord[];
            try
            {
            	outStream.writeInt(0);
                outStream.writeUTF("EMPTY");
                emptyRecord = byteStream.toByteArray();
                outStream.close();
            }
            catch(IOException ioexception) {
                throw new RecordStoreException();
            }

            for(int slot = 0; slot < slotCount; slot++)
            {
                store.addRecord(emptyRecord, 0, emptyRecord.length);
                scores[slot] = 0;
                names[slot] = "EMPTY";
            }
            // Extra record reserving the version slot; openStore then saves the version into it.
            store.addRecord(emptyRecord, 0, emptyRecord.length);
        }
        catch(RecordStoreException recordstoreexception)
        {
            closeStore();
        }
    }
    
}
