package com.zennolor.scn.ImageCaptureMobile;

import android.view.MotionEvent;

import java.util.HashMap;

/**
 * The PointerPanDetector is used to detect changes in the movement of
 * up to two pointers on the screen. The detector keeps track
 * of the active pointer on the screen and reports the change in its
 * position to a {@link PanListener}.
 */
public class PointerPanDetector {
	/**
	 * Last recorded position of one pointer. handleTouch updates these fields in place rather than
	 * replacing the object.
	 */
	public static class Pointer {
		public float posX;
		public float posY;
	}
	
	/**
	 * Callbacks run inside handleTouch while its lock is held. onPanMoved gets this detector so
	 * getDeltaX and getDeltaY can be read there.
	 */
	public interface PanListener {
		public void onPanMoved(PointerPanDetector pd);
		public void onPanEnded();
	}
	
	/* state for the internal [touch] pointers */
	private HashMap<Integer, Pointer> pointers;
	/* the active touch pointer */
	private int activePointerIndex;
	
	/* the interface instance to notify on an event change */
	private PanListener listener;
	
	/* change in interval X see {@see #getDeltaX()} */
	private float deltaX;
	/* change in interval Y see {@see #getDeltaY()} */
	private float deltaY;
	
	/**
	 * Creates a PanDetector that can be further initialized via {@link #setStartPoint(float, float)}.
	 */
	public PointerPanDetector() {
		deltaX = 0;
		deltaY = 0;
		this.pointers = new HashMap<Integer, Pointer>();
		// Key 0 is seeded so an ACTION_MOVE that arrives before any ACTION_DOWN still finds a
		// pointer and measures its delta from the origin.
		this.pointers.put(0, createPointer(0,0));
		this.activePointerIndex = 0;
	}
	
	/**
	 * Constructs a PanDetector object with a reference to a PanListener 
	 * @param l
	 */
	public PointerPanDetector(PanListener l) {
		this.listener = l;
		this.pointers = new HashMap<Integer, Pointer>();
		this.pointers.put(0, createPointer(0,0));
		this.activePointerIndex = 0;
	}

	private Pointer createPointer(float x, float y) {
		Pointer pointer = new Pointer();
		pointer.posX = x;
		pointer.posY = y;
		
		return pointer;
	}
	
	/**
	 * Returns the change in X position of the Pointer
	 * @return a float representing the last change in the X direction; 
	 * will be 0 if {@link #handleTouch(MotionEvent)} has not yet handled a move.
	 */
	public float getDeltaX() {
		return deltaX;
	}
	
	/**
	 * Returns the change in Y position of the Pointer 
	 * @return a float representing the last change in the Y direction; 
	 * will be 0 if {@link #handleTouch(MotionEvent)} has not yet handled a move.
	 */
	public float getDeltaY() {
		return deltaY;
	}
	
	/**
	 * Initializes the internal pointer for tracking scroll movement, see {@link #handleTouch(MotionEvent)} for use.
	 * 
	 * @param x the coordinate in the x direction to initialize the internal pointer
	 * @param y the coordinate in the y direction to initialize the internal pointer
	 */
	public void setStartPoint(final float x, final float y) {
		// Clearing drops any second pointer, leaving only the start point under key 0 as the
		// active entry.
		this.pointers.clear();
		
		this.activePointerIndex = 0;
		this.pointers.put(this.activePointerIndex, createPointer(x,y));
	}
	
	/**
	 * Handles MotionEvents and determines how scrolling using the internal pointer(s).
	 * 
	 * @param event the motion event to handle
	 * @return always returns false, indicating that the event was not consumed
	 */
	public synchronized boolean handleTouch(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		// Events with three or more pointers are ignored: no delta changes and no callback fires.
		if (pointerCount < 3) {
			// Coordinates are read for the active index before the action is decoded, so every
			// branch below, ACTION_DOWN included, sees the active pointer's position.
			float x = event.getX(this.activePointerIndex);
			float y = event.getY(this.activePointerIndex);
			
			int action = event.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;
			// The pointer index sits in bits 8 and up, and both pointer branches shift it down by
			// ACTION_POINTER_INDEX_SHIFT. For example, action 0x0105 is ACTION_POINTER_DOWN (5) for
			// index 1.
			int pointerIndexBits = action & MotionEvent.ACTION_POINTER_INDEX_MASK;

			switch (actionCode) {
				case MotionEvent.ACTION_DOWN: {
						Pointer oldPtr = this.pointers.get(0);
						if (oldPtr != null) {
							oldPtr.posX = x;
							oldPtr.posY = y;
						} else {
							Pointer newPointer = createPointer(x, y);
							this.pointers.put(0, newPointer);
						}

						this.activePointerIndex = 0;

					}
					break;
					
				case MotionEvent.ACTION_MOVE: {
						/* Retrieve the point using the active pointer ID */
						Pointer activePointer = this.pointers.get(this.activePointerIndex);
						if (activePointer != null) {
							// ACTION_MOVE never updates the stored position, so the delta is
							// measured from where the pointer went down or was reactivated. For
							// example, down at x=100, then moves to 130 and 150, give deltaX 30
							// and then 50.
							deltaX = x - activePointer.posX;
							deltaY = y - activePointer.posY;
							if (this.listener != null) {
								this.listener.onPanMoved(this);
							}
						}
					}
					break;
					
				// The deltas keep their last values after the pan ends.
				case MotionEvent.ACTION_UP:
					if (this.listener != null) {
						this.listener.onPanEnded();
					}
					break;
					
				case MotionEvent.ACTION_POINTER_DOWN: {
						/* ACTION_POINTER_DOWN and ACTION_POINTER_UP occur whenever the user touches 
						 	the screen with more than one finger. 
							ACTION_POINTER_DOWN indicates that a non-primary pointer has gone down.
							ACTION_POINTER_UP indicates that a non-primary pointer has gone up.
						 */
						
						int pointerIndex = pointerIndexBits >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
						float pX = event.getX(pointerIndex);
						float pY = event.getY(pointerIndex);

						// A pointer going down only records its position. It does not become
						// active, so panning keeps following the earlier pointer.
						Pointer ptr = this.pointers.get(pointerIndex);
						if (ptr != null) {
							ptr.posX = pX;
							ptr.posY = pY;
						} else {
							Pointer newPointer = createPointer(pX, pY);
							this.pointers.put(pointerIndex, newPointer);
						}

					}
					break;
					
				case MotionEvent.ACTION_POINTER_UP: {
						/* Indicates a non-primary pointer has gone up. Determine
						 * if the active pointer has gone up. */
						
						int pointerIndex = pointerIndexBits >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
						// Reassignment happens only when the active pointer lifts. Lifting any
						// other pointer leaves its map entry in place.
						if(this.activePointerIndex == pointerIndex) {
							/* Remove the pointer that was the active pointer */
							this.pointers.remove(pointerIndex);
							/* Re-assign the first available pointer as the active pointer */
							for (int i = 0; i < pointerCount; i++) {
								if (this.activePointerIndex != i) {
									Pointer ptr = this.pointers.remove(i);
									if (ptr != null) {
										// The new active pointer is reset to its current
										// coordinates so the next move does not jump by the
										// distance between the two fingers. In the events that
										// follow, pointers after the lifted one sit one index lower.
										ptr.posX = event.getX(i);
										ptr.posY = event.getY(i);
										this.activePointerIndex = i > pointerIndex ? i - 1 : i;
										this.pointers.put(this.activePointerIndex, ptr);
										break; // break out of for loop
									}
								}
							}
						}

					}
					break;
			}
		
		}
		
		return false;
	} 
}
