/** Metadata describing a persisted save slot. */
public class SaveRecord {
	/** Timestamp of last save. */
	long savedTime;

	/** Save label text. */
	String label;
}
