/*
 * A movable sticker layer: a RelativeLayout holding one full-size ImageView, which draws a rounded
 * frame, a delete handle (top-left) and a scale/rotate handle (bottom-right) while active. A
 * touch-down picks the region that was hit. Later events then translate the view, or scale and
 * rotate it about its centre, and a release still inside the delete corner removes it. It shares
 * state with EditorActivity through its static instance: the main view it lives in, and the
 * selectedSticker list, whose indices are assumed to match the children of
 * rangeScrollContainerView. The current scale lives in mscale and is mirrored to setScaleX/Y.
 */
package com.prirovik.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirovik.common.util.UITool;
import com.prirovik.video.emoji.EditorActivity;
import com.prirovik.video.emoji.R;

public class StickerImageView extends RelativeLayout implements View.OnTouchListener {

	public static final int STICKER_NONE = -1;
	public static final int STICKER_IMAGE = 0;

	public int stickerType = STICKER_NONE;

	boolean _isResponse = true;
	boolean _isActive = true;
	
	/**
	 * Both sizes scale with screen width against a 480 px base: at 1080 px wide, margin is 56 and
	 * controlSize is min(100, 112) = 100.
	 */
	int margin = UITool.displaymetrics.widthPixels * 25 / 480;
	int controlSize = Math.min(100, UITool.displaymetrics.widthPixels * 50 / 480);
	
	private int touchIn = 0; // 0-body 1-control 2-delete
	private float mPrevMoveX = 0.0f;
	private float mPrevMoveY = 0.0f;
	private float mFirstX = 0.0f;
	private float mFirstY = 0.0f;
	private float mscale=1.0f;
	GestureDetector mDetector = null;
	public Bitmap bsticker;
	public int myWidth,myHeight;
	
	ImageView imageView;

	Bitmap bcontrol,bdelete;
	
	public int getMargin(){
		return margin;
	}
	
	public int getControlSize(){
		return controlSize;
	}
	
	public float getScale() {
		return mscale;
	}
	
	public float getmFirstX() {
		return mFirstX;
	}
	public float getmFirstY() {
		return mFirstY;
	}

	public ImageView getImageView() {
		return imageView;
	}

	/**
	 * Activating lifts this sticker above its siblings in the main view, then repaints so the
	 * frame and handles appear or vanish.
	 */
	public void setActive(boolean isActive){
		_isActive = isActive;
		if (_isActive) {
			EditorActivity.instance.mainView.bringChildToFront(StickerImageView.this);
		}
		invalidate(new Rect(0, 0, getWidth(), getHeight()));
	}
	
	public boolean isActive(){
		return _isActive;
	}
	
	/**
	 * Turning response off also deactivates, so the handles are hidden while touches are ignored.
	 */
	public void setIsResponse(boolean isr){
		_isResponse = isr;
		if (isr==false) {
			setActive(false);
		}
	}
	
	public StickerImageView(Context context,Bitmap sticker) {
		super(context);
		stickerType = STICKER_IMAGE;

		bsticker = sticker;

		float bw = sticker.getWidth();
		float bh = sticker.getHeight();
		// rr fits the bitmap to the screen keeping its aspect. A 200x100 bitmap on a 1080x1920
		// screen gives rr = min(5.4, 19.2) = 5.4, so the content is 1080x540 and margin is added
		// on each side.
		float rr = Math.min(UITool.displaymetrics.widthPixels/bw,UITool.displaymetrics.heightPixels/bh);
		myWidth = (int) (bw*rr)+margin*2;
		myHeight = (int) (bh*rr)+margin*2;

		LayoutParams params1 = new RelativeLayout.LayoutParams(myWidth, myHeight);
		params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		StickerImageView.this.setLayoutParams(params1);

		imageView = new ImageView(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lp);
		this.addView(imageView);

		bcontrol = BitmapFactory.decodeResource(getResources() , R.drawable.button_sticker_control);
		bdelete	 = BitmapFactory.decodeResource(getResources() , R.drawable.button_sticker_delete);
		
		// Stickers start at half size, and the mFirstX/Y values read here come before any layout
		// pass.
		mscale = 0.5f;
		
		StickerImageView.this.setWillNotDraw(false); 
		mFirstX = getLeft();
		mFirstY = getTop();
		StickerImageView.this.setScaleX(mscale);
		StickerImageView.this.setScaleY(mscale);
	}
	
	void resetSize(){
		// The smaller ratio of actual to stored size shrinks the stored size to the laid-out
		// aspect. The new LayoutParams drop the CENTER_IN_PARENT rule.
		float rr = Math.min((float)getWidth()/myWidth,(float)getHeight()/myHeight);
		myWidth = (int) (myWidth*rr);
		myHeight = (int) (myHeight*rr);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(myWidth, myHeight);
		StickerImageView.this.setLayoutParams(params2);
	}
	
	/**
	 * Restores unit scale and zero rotation, and places the view back at its laid-out left/top.
	 */
	public void resetView(){ 
		mscale = 1.0f;
		mFirstX = getLeft();
		mFirstY = getTop();
		StickerImageView.this.setScaleX(mscale);
		StickerImageView.this.setScaleY(mscale);
		StickerImageView.this.setX(mFirstX);
		StickerImageView.this.setY(mFirstY);
		StickerImageView.this.setRotation(0.0f);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		float ww = StickerImageView.this.getWidth();
		float hh = StickerImageView.this.getHeight();
		// When the width and height ratios differ, this pass only resizes and draws nothing. The
		// frame is drawn on a later pass once the ratios match.
		if (stickerType == STICKER_IMAGE && (ww/myWidth)!=(hh/myHeight)) {
			resetSize();
		}else {
			paint.setAlpha(255);	
			if (_isActive) {
				paint.setColor(0xFFD8D8D8);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3.0f);
				RectF rect = new RectF(margin, margin, ww-margin, hh-margin);
				canvas.drawRoundRect(rect, 5.0f, 5.0f, paint);
				
				// Handle sides are controlSize/mscale in local pixels, so after view scaling they
				// stay controlSize on screen: at mscale 0.5, a 200 px local square shows as 100
				// px.
				canvas.drawBitmap( bcontrol,
						new Rect(0, 0, bcontrol.getWidth(), bcontrol.getHeight()),
						new RectF(ww-controlSize/mscale, hh-controlSize/mscale, ww, hh),
						paint);
				
				canvas.drawBitmap( bdelete,
						new Rect(0, 0, bdelete.getWidth(), bdelete.getHeight()),
						new RectF(0, 0, controlSize/mscale, controlSize/mscale),
						paint);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Goes straight to View's default handling, bypassing this class's onTouchEvent override.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_isResponse) {
			// Manual handling runs only when no gesture detector is set or the detector did not
			// consume the event.
			if (!(mDetector != null && mDetector.onTouchEvent(event))) {
				float px = event.getX();
				float py = event.getY();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						// Deactivates every sticker, then selects the range view at this sticker's
						// list index. Any exception, such as a missing index, is ignored.
						EditorActivity.instance.resetAllStickerActive();
						try{
							int index = EditorActivity.instance.selectedSticker.indexOf(StickerImageView.this);
							if(!EditorActivity.instance.rangeScrollContainerView.getChildAt(index)
									.isSelected()){
								EditorActivity.instance.resetAllStickerRangeView();
								EditorActivity.instance.rangeScrollContainerView.getChildAt(index).setSelected(true);
							}
						}catch (Exception e) {
						}
						// Hit tests use local coordinates against the same corner squares drawn in
						// onDraw.
						if (event.getX()<controlSize/mscale && event.getY()<controlSize/mscale) {
							touchIn = 2;
						} else if (event.getX()>getWidth()-controlSize/mscale && event.getY()>getHeight()-controlSize/mscale) {
							touchIn = 1;
						} else {
							touchIn = 0;
						}
						mFirstX = this.getX();
						mFirstY = this.getY();
						mPrevMoveX = px;
						mPrevMoveY = py;
						// No break: the down event falls into ACTION_MOVE with a zero delta,
						// because mPrevMove was just set, so position, scale and rotation stay
						// unchanged.
						setActive(true);
	
					case MotionEvent.ACTION_MOVE:
						if (touchIn == 0) {
							moveTo(px, py);
						} else if (touchIn == 1) {
							scaleAndRotateTo(px, py);
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						if (touchIn == 0) {
							moveTo(px, py);
						} else if (touchIn == 1) {
							scaleAndRotateTo(px, py);
						} else if (touchIn == 2) {
							// Deletion happens only if the release is still inside the delete
							// corner where the touch began.
							if (event.getX()<controlSize/mscale && event.getY()<controlSize/mscale) {
								EditorActivity.instance.mainView.removeView(StickerImageView.this);
								try{
									// The index is read before removal so the range view at the
									// same position goes too, which relies on both lists staying
									// in step.
									int index = EditorActivity.instance.selectedSticker.indexOf(StickerImageView.this);
									EditorActivity.instance.selectedSticker.remove(StickerImageView.this);
									EditorActivity.instance.rangeScrollContainerView.removeViewAt(index);
								}catch (Exception e) {
								}
							}
						}
						break;
				}
			}
			return true;
		}
		return false;
	}

	void moveTo(float px, float py) {
		// Local touch deltas are in the view's scaled, rotated frame, so they are multiplied by
		// scale and rotated into parent space. At rotation 90 and scale 0.5, a local (10, 0) moves
		// the view by (0, 5). mPrevMove stays fixed because the view follows the finger.
		float xx = (px - mPrevMoveX) * mscale;
		float yy = (py - mPrevMoveY) * mscale;
		float cc =(float) Math.cos(StickerImageView.this.getRotation()  * Math.PI / 180);
		float ss =(float) Math.sin(StickerImageView.this.getRotation()  * Math.PI / 180);
		mFirstX += cc*xx-ss*yy;
		mFirstY += ss*xx+cc*yy;
		StickerImageView.this.setX(mFirstX);
		StickerImageView.this.setY(mFirstY);
	}
	
	void scaleAndRotateTo(float px, float py) {
		// The pivot is the stored size's centre, computed with integer division.
		float cpx = myWidth/2, cpy = myHeight/2;
		float d1 = (float) Math.sqrt((mPrevMoveX-cpx)*(mPrevMoveX-cpx)
								   +(mPrevMoveY-cpy)*(mPrevMoveY-cpy));
		float d2 = (float) Math.sqrt(   (px-cpx)*(px-cpx)
									   +(py-cpy)*(py-cpy));
		if (d1!=0) {
			// Scale follows the change in the finger's distance from the centre: 100 to 150 px at
			// 0.5 gives 0.75, clamped to [0.01, 1.1].
			mscale = StickerImageView.this.getScaleX() * d2 / d1 ;
			mscale = Math.min(1.1f,Math.max(mscale, 0.01f));
			StickerImageView.this.setScaleX(mscale);
			StickerImageView.this.setScaleY(mscale);
			
			double anglePrev = Math.atan2(mPrevMoveY-cpy, mPrevMoveX-cpx);
			double angle = Math.atan2(py-cpy, px-cpx);
			// Rotation grows by the angle the finger swept around the centre, converted to
			// degrees.
			StickerImageView.this.setRotation((float) (StickerImageView.this.getRotation() + (angle - anglePrev) * 180 / Math.PI));
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are recorded first, and RelativeLayout's own measuring then runs for the
		// ImageView child.
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(parentWidth, parentHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
