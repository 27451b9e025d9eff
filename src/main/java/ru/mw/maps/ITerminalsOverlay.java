/*
 * Contract for terminal-marker overlays: showing hints, handling taps, reporting extents and
 * counting items.
 */
package ru.mw.maps;

public interface ITerminalsOverlay 
{
	void hideHint();
	
	void setHintTouchListener(int index);
	
	boolean onHintTap(int index);
	
	boolean onTap(int index);
	
	int getWidth();
	
	int getHeight();
	
	int size();
	
	void setHintBottomOffset(int offset);
	
	void clear();
	
	int getCount();
}
