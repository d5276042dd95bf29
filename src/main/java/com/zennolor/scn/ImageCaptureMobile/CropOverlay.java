/*
 * Draws a draggable rectangular crop frame over a preview bitmap shown in an ImageView and turns
 * it into a scan crop area. setImage must run first: it creates the output bitmap and canvas at
 * the preview size and resets the frame to the whole preview. ACTION_DOWN picks the nearest edge
 * or corner, each move shifts it by the raw touch delta, and the result is clamped to a minimum
 * size and to the image bounds before drawOverlay repaints. getCropArea reads the frame for a page
 * of CaptureSession, and release recycles both bitmaps.
 */
package com.zennolor.scn.ImageCaptureMobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zennolor.scn.ImageCaptureMobile.ViewEnums.EdgeAnchor;
import com.zennolor.scn.scan.ScanRequest.CropArea;

public class CropOverlay
{
	/**
	 * A corner of the crop frame, in pixels of the output bitmap.
	 */
	public static class CropPoint
	{
		public int x, y;
	}

	/**
	 * Describes how the preview is placed: left, top, right and bottom give its position in view
	 * coordinates, width and height its size in bitmap pixels, and scale the factor back to
	 * scanned pixels.
	 */
	public static class CropParams
	{
		public float scale;
		public int   left;
		public int   top;
		public int   right;
		public int   bottom;
		public int   width;
		public int   height;
	}

	ImageView	    imageView;
	Bitmap		sourceBitmap;
	Bitmap		    outputBitmap;
	Canvas		  canvas;
	float		scaleFactor = 0.0f;
	/**
	 * The edge or corner the current gesture moves; ACTION_UP resets it to NONE.
	 */
	EdgeAnchor  dragHandle = EdgeAnchor.NONE;
	Boolean 		touched = false; // Il tocco deve essere avvenuto nell'area dell'immagine

	/**
	 * The area the frame may occupy, equal to the whole output bitmap after setImage.
	 */
	Rect 		imageBounds = new Rect();
	CropPoint		topLeft = new CropPoint();
	CropPoint		bottomRight = new CropPoint();
	CropParams		cropParams = new CropParams();
	/**
	 * Raw view coordinates of the previous touch event, from which moveHandle measures each delta.
	 */
	int			    lastX = 0;
	int				lastY = 0;

	public CropOverlay(ImageView imageView)
	{
		this.imageView = imageView;
	}

	/**
	 * Moves only the coordinates that the handle owns and clamps the point it changed; dragging
	 * RIGHT from x 300 to 340 adds 40 to bottomRight.x. Corners that mix both points, such as
	 * RIGHT_TOP, clamp each point right after changing it. lastX and lastY are updated even when
	 * no handle is active.
	 */
	private void moveHandle(MotionEvent event)
	{
		int deltaX = (int) event.getX() - lastX;
		int deltaY = (int) event.getY() - lastY;
		
		switch(dragHandle)
		{
		case LEFT:
			this.topLeft.x += deltaX;
			clampTopLeft();
			break;
		case RIGHT:
			this.bottomRight.x += deltaX;
			clampBottomRight();	
			break;
		case TOP:
			this.topLeft.y += deltaY;
			clampTopLeft();
			break;
		case BOTTOM:
			this.bottomRight.y += deltaY;
			clampBottomRight();
			break;
		case LEFT_TOP:
			this.topLeft.x += deltaX;
			this.topLeft.y += deltaY;
			clampTopLeft();
			break;
		case RIGHT_TOP:
			this.bottomRight.x += deltaX;
			clampBottomRight();
			this.topLeft.y += deltaY;
			clampTopLeft();
			break;
		case LEFT_BOTTOM:
			this.topLeft.x += deltaX;
			clampTopLeft();
			this.bottomRight.y += deltaY;
			clampBottomRight();
			break;
		case RIGHT_BOTTOM:
			this.bottomRight.x += deltaX;
			this.bottomRight.y += deltaY;
			clampBottomRight();
			break;
		default:
			break;
		}

		lastX = (int) event.getX();
		lastY = (int) event.getY();
	}

	/**
	 * Keeps the frame at least 120 pixels wide and tall, then pulls topLeft inside the image
	 * bounds; the bounds checks run last, so they win. With bottomRight.x at 500, a topLeft.x of
	 * 450 is reset to 380.
	 */
	private void clampTopLeft()
	{
		if ((bottomRight.x - topLeft.x) <= 120)
			topLeft.x = bottomRight.x - 120;

		if ((bottomRight.y - topLeft.y) <= 120)
			topLeft.y = bottomRight.y - 120;

		if(topLeft.x < imageBounds.left)
			topLeft.x = imageBounds.left;

		if(topLeft.y < imageBounds.top)
			topLeft.y = imageBounds.top;

		if(topLeft.x > imageBounds.right)
			topLeft.x = imageBounds.right;

		if(topLeft.y > imageBounds.bottom)
			topLeft.y = imageBounds.bottom;
	}

	/**
	 * Mirrors clampTopLeft for bottomRight: with topLeft.x at 100, a bottomRight.x of 150 becomes
	 * 220, then is capped at imageBounds.right.
	 */
	private void clampBottomRight()
	{
		if ((bottomRight.x - topLeft.x) <= 120)
			bottomRight.x = topLeft.x + 120;

		if ((bottomRight.y - topLeft.y) <= 120)
			bottomRight.y = topLeft.y + 120;

		if(bottomRight.x < imageBounds.left)
			bottomRight.x = imageBounds.left;

		if(bottomRight.y < imageBounds.top)
			bottomRight.y = imageBounds.top;

		if(bottomRight.x > imageBounds.right)
			bottomRight.x = imageBounds.right;

		if(bottomRight.y > imageBounds.bottom)
			bottomRight.y = imageBounds.bottom;
	}

	/**
	 * The frame in the ticket's ScanRegion units (1/1000 inch): the frame is in pixels of the
	 * fitted bitmap, scaleFactor takes it back to the scanned pixels and the page's dpi to inches.
	 * Example: topLeft.x 100 at scale 2 on a 200 dpi page gives an X offset of 1000.
	 */
	public CropArea getCropArea(int i)
	{
		ScanSettingsHelper settings = new ScanSettingsHelper();
		CropArea cropArea = new CropArea();
		float unitsX = scaleFactor * 1000f / CaptureSession.getInstance().getWidth(i);
		float unitsY = scaleFactor * 1000f / CaptureSession.getInstance().getHeight(i);
		cropArea.origin.x = Math.round(topLeft.x * unitsX);
		cropArea.origin.y = Math.round(topLeft.y * unitsY);
		cropArea.extent.horizontal = Math.round((bottomRight.x - topLeft.x) * unitsX);
		cropArea.extent.vertical = Math.round((bottomRight.y - topLeft.y) * unitsY);
		return cropArea;
	}

	/**
	 * Redraws the whole output: it clears the bitmap, copies the preview at the origin, strokes
	 * the frame, fills a 20-pixel square at each corner, then hands the bitmap back to the
	 * ImageView. It needs the canvas and bitmaps created by setImage.
	 */
	public void drawOverlay()
	{
		Paint paint = new Paint();
		RectF rectf = new RectF();
		
		// Disegna la parte esterna
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(sourceBitmap, 0, 0, null);

		// Set the painter
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5f);
		paint.setColor(Color.argb(128, 0, 0, 255));
		paint.setPathEffect(new DashPathEffect(new float [] {4,3}, 0));

		// Disegna la parte esterna
		rectf.top = topLeft.y + paint.getStrokeWidth() / 2;
		rectf.bottom = bottomRight.y - paint.getStrokeWidth() / 2;
		rectf.left = topLeft.x + paint.getStrokeWidth() / 2;
		rectf.right = bottomRight.x - paint.getStrokeWidth() / 2;
		canvas.drawRect(rectf, paint);

		// Riempi un angolo
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.FILL);

		rectf.top = topLeft.y;
		rectf.bottom = topLeft.y + 20;
		rectf.left = topLeft.x;
		rectf.right = topLeft.x + 20;
		canvas.drawRect(rectf, paint);

		rectf.top = bottomRight.y - 20;
		rectf.bottom = bottomRight.y;
		rectf.left = bottomRight.x - 20;
		rectf.right = bottomRight.x;
		canvas.drawRect(rectf, paint);

		rectf.top = topLeft.y;
		rectf.bottom = topLeft.y + 20;
		rectf.left = bottomRight.x - 20;
		rectf.right = bottomRight.x;
		canvas.drawRect(rectf, paint);

		rectf.top = bottomRight.y - 20;
		rectf.bottom = bottomRight.y;
		rectf.left = topLeft.x;
		rectf.right = topLeft.x + 20;
		canvas.drawRect(rectf, paint);

		// Update the ImageView with the new canvas
		imageView.setImageBitmap(outputBitmap);
	}

	/**
	 * Keeps the given bitmap as the background and resets the frame to cover the whole preview,
	 * discarding any earlier frame.
	 */
	public void setImage(Bitmap bitmap, CropParams cropParams)
	{
		// Mantieni tutti i parametri dell'anteprima
		this.cropParams = cropParams;
		
		// Store the image
		sourceBitmap = bitmap;

		// Create the outputBitmap and canvas
		outputBitmap = Bitmap.createBitmap(cropParams.width, cropParams.height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(outputBitmap);
				
			topLeft.x = 0;
			topLeft.y = 0;
			bottomRight.x = cropParams.width;
			bottomRight.y = cropParams.height;
		
		imageBounds.set(0, 0, cropParams.width, cropParams.height);
		scaleFactor = cropParams.scale;
	}

	/**
	 * Touches outside the view's visible rect return false so the event is not consumed.
	 * Every other touch returns true.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		// The hit test uses the ImageView's visible rect in its own coordinates.
		Rect rc = new Rect();
		imageView.getLocalVisibleRect(rc);
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		// 1. Il tocco deve essere avvenuto nell'area dell'immagine
		if ((x >= rc.left) && (x <= rc.right))
		{
			if ((y >= rc.top) && (y <= rc.bottom))
				touched = true;
			else
				return false;
		}
		else
			return false;

		// 2. Trasla l'origine dal punto x,y alla posizione in cui e' posizionata l'immagine.
		//    Ora x,y equivalgono al tocco all'interno dell'array che rappresenta il bitmap dell'area dei ROI.
		if (x >= cropParams.left)
		{
			if (x > cropParams.right)
				x = cropParams.width;
			else
				x = (int) ((x - cropParams.left) / (float) (cropParams.right - cropParams.left) * cropParams.width);
		}

		if (y >= cropParams.top)
		{
			if (y > cropParams.bottom)
				y = cropParams.height;
			else
				y = (int) ((y - cropParams.top) / (float) (cropParams.bottom - cropParams.top) * cropParams.height);
		}

		
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			lastX = (int)event.getX();
			lastY = (int)event.getY();

			// Subtracting the preview's left and top offsets gives the touch relative to the
			// preview, which is then compared with the corners using a 120-pixel reach. With
			// cropParams.left at 40 and topLeft.x at 0, a touch at x 100 gives 60 and picks the
			// left edge.
			int currentX = lastX - cropParams.left;
			int currentY = lastY - cropParams.top;

			// Individuo l'estremo che si vuole spostare
			if((topLeft.x - 120) <= currentX && currentX <= (topLeft.x + 120))
			{
				dragHandle = EdgeAnchor.LEFT;
				if((topLeft.y - 120) <= currentY && currentY <= (topLeft.y + 120))
					dragHandle = EdgeAnchor.LEFT_TOP;
				else if((bottomRight.y - 120) <= currentY && currentY <= (bottomRight.y + 120))
					dragHandle = EdgeAnchor.LEFT_BOTTOM;
			}
			else if((bottomRight.x - 120) <= currentX && currentX <= (bottomRight.x + 120))
			{
				dragHandle = EdgeAnchor.RIGHT;
				if((topLeft.y - 120) <= currentY && currentY <= (topLeft.y + 120))
					dragHandle = EdgeAnchor.RIGHT_TOP;
				else if((bottomRight.y - 120) <= currentY && currentY <= (bottomRight.y + 120))
					dragHandle = EdgeAnchor.RIGHT_BOTTOM;
			}
			else if((topLeft.y - 120) <= currentY && currentY <= (topLeft.y + 120))
			{
				dragHandle = EdgeAnchor.TOP;
				if((topLeft.x - 120) <= currentX && currentX <= (topLeft.x + 120))
					dragHandle = EdgeAnchor.LEFT_TOP;
				else if((bottomRight.x - 120) <= currentX && currentX <= (bottomRight.x + 120))
					dragHandle = EdgeAnchor.RIGHT_TOP;
			}
			else if((bottomRight.y - 120) <= currentY && currentY <= (bottomRight.y + 120))
			{
				dragHandle = EdgeAnchor.BOTTOM;
				if((topLeft.x - 120) <= currentX && currentX <= (topLeft.x + 120))
					dragHandle = EdgeAnchor.LEFT_BOTTOM;
				else if((bottomRight.x - 120) <= currentX && currentX <= (bottomRight.x + 120))
					dragHandle = EdgeAnchor.RIGHT_BOTTOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			moveHandle(event);
			break;
		case MotionEvent.ACTION_UP:
			moveHandle(event);
			// The final delta is applied and drawn, then the handle is released, so the redraw
			// below does not run again for this event.
			if (dragHandle != EdgeAnchor.NONE)
				drawOverlay();
			dragHandle = EdgeAnchor.NONE;
			break;
		}
	
		// While a handle is held, every event redraws the frame.
		if(dragHandle != EdgeAnchor.NONE)
			drawOverlay();	

		return true;
	}
	
	/**
	 * Also recycles the bitmap passed to setImage, so the caller must not draw it afterwards;
	 * setImage must run again before the next drawOverlay.
	 */
	public void release()
	{
		if(outputBitmap!= null)
		{
			outputBitmap.recycle();
			outputBitmap = null;
			canvas = null;
		}
		
		if(sourceBitmap != null)
		{
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
	}
}
