import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// Score tables kept as one record in the phone's record store
public class HallOfFame {
	private String storeName;
	
	// Names and scores by table, then by rank
	private String [][]names;
	private int [][]scores;
	
	// If a higher score ranks first
	private boolean highFirst;
	
	/**
	 * Loads the tables from the record store, creating it if needed; a new store holds every
	 * entry as defaultName and defaultScore. Throws if the store cannot be opened or read.
	 */
	public HallOfFame(String storeName, String defaultName, int defaultScore, int tables,
		int entries, boolean highFirst)
	throws Exception {
		this.storeName = storeName;
		this.highFirst = highFirst;
		names = new String[tables][entries];
		scores = new int[tables][entries];
		
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			DataInputStream in = null;
			// Only record 1 is read: per table, per rank, a UTF name then an int score, the order
			// save writes. A record holding fewer entries than tables times entries makes a read
			// throw.
			if (store.getNumRecords() > 0) {
				in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			}
			for (int t = 0; t < tables; t++) {
				for (int i = 0; i < entries; i++) {
					names[t][i] = in == null ? defaultName : in.readUTF();
					scores[t][i] = in == null ? defaultScore : in.readInt();
				}
			}
		} finally {
			store.closeRecordStore();
		}
	}
	
	private boolean beats(int score, int other) {
		return highFirst ? score > other : score < other;
	}
	
	/**
	 * A score qualifies when it beats the last entry of the table.
	 */
	public boolean qualifies(int table, int score) {
		// Ties do not qualify: with high first, a 5 does not beat a last entry of 5.
		return beats(score, scores[table][getCount()-1]);
	}
	
	/**
	 * Inserts the entry below the scores it does not beat; the last entry drops out.
	 */
	public void addEntry(int table, String name, int score) {
		int rank = 0;
		// rank ends at the first entry the score beats, so an equal score goes below the ones
		// already there.
		while (rank < getCount() && !beats(score, scores[table][rank])) {
			rank++;
		}
		// Moves entries down from the bottom, overwriting the last one.
		for (int i = getCount()-1; i > rank; i--) {
			names[table][i] = names[table][i-1];
			scores[table][i] = scores[table][i-1];
		}
		// rank equal to the count means the score beats no entry and the table is left unchanged.
		if (rank < getCount()) {
			names[table][rank] = name;
			scores[table][rank] = score;
		}
	}
	
	public void save()
	throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int t = 0; t < names.length; t++) {
			for (int i = 0; i < getCount(); i++) {
				out.writeUTF(names[t][i]);
				out.writeInt(scores[t][i]);
			}
		}
		byte []data = bytes.toByteArray();
		
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			// Rewrites record 1 in place; in a new store the first added record gets id 1, the one
			// the constructor reads.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}
	
	public int getCount() {
		// Every table has the same length; with no tables this throws.
		return scores[0].length;
	}
	
	public String getName(int table, int i) {
		return names[table][i];
	}
	
	public int getScore(int table, int i) {
		return scores[table][i];
	}
}
