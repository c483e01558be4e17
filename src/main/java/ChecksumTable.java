/**
 * The integrity table: each guard compares one of BoardGameCanvas's CHECKSUM0..7 constants with
 * the entry of the same index here and returns early on a mismatch.
 */
public class ChecksumTable
{
	/**
	 * Indexed 0..7 in step with CHECKSUM0..7; final fixes only the array reference, not its
	 * entries.
	 */
	public static final int[ ] checksums = { 19308 , 56749 , 9829 , 52623 , 44561 , 11471 , 60763 , 33765 };
}
