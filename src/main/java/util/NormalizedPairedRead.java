/*
 * Immutable holder for one read pair's position, mate position and insert size, stored during
 * consolidation keyed on its position.
 */
package util;

public class NormalizedPairedRead 
{
	private int pos;
	private int matePos;
	private float insertSize;
	
	public NormalizedPairedRead(int pos, int matePos, float insertSize)
	{
		this.pos = pos;
		this.matePos = matePos;
		this.insertSize = insertSize;
	}
	
	public int pos()
	{
		return pos;
	}
	
	public int matePos()
	{
		return matePos;
	}
	
	public float normalizedInsertSize()
	{
		return insertSize;
	}
}
