/*
 * A map picture that can be dragged and pinch-zoomed, and that opens a dialog when a marked spot
 * on it is tapped. build_image shows mBitmap through a matrix at scale mMinScale and installs the
 * touch listener. initValue supplies the bitmap, the dialog and its views, the station list and
 * the route and station keys, so it has to run before build_image when the layout gives no
 * picture. On each first touch the point is mapped back into bitmap space and tested against
 * rectangles chosen by route, and station then picks the picture for the dialog. Drag and pinch
 * rebuild mMatrix from a snapshot taken when the gesture began, with drag offsets clamped to the
 * view edges and zoom pulled back by Scale.
 */
package com.galdador.acermarathon.uiComp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.galdador.acermarathon.tool.Loog;
import com.galdador.wjs2018.R;

import java.util.ArrayList;

public class MyImageView extends AppCompatImageView{
    public static String TAG = "MyImageView";
    /**
     * mMatrix is the live transform passed to setImageMatrix. mChangeMatrix is the copy taken when
     * a finger goes down or a second one joins, so each move event rebuilds from it instead of
     * adding to the previous step.
     */
    private Matrix mMatrix,mChangeMatrix;
    /**
     * These three are supplied only by initValue; the tap handler writes a label and picture into
     * the views before showing the dialog.
     */
    private Dialog mDialog;
    private ImageView route_dialog_img;
    private TextView route_dialog_tv;
    private Bitmap mBitmap = null;
    /**
     * Starting zoom used in build_image, and the floor that Scale restores during a pinch;
     * mMaxScale is the ceiling above which Scale reverts to the pinch snapshot.
     */
    private float mMinScale = 1.3f;
    private float mMaxScale = 5f;
    /**
     * Offset in screen pixels applied after the starting scale, computed in build_image and reused
     * when Scale resets a zoom that went too small.
     */
    private float mCenterX;
    private float mCenterY;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Gesture mode read by ACTION_MOVE: STATE_DRAG after the first finger, STATE_ZOOM after a
     * second, and STATE_NONE once an extra finger lifts.
     */
    private int mState =0;
    /**
     * mFirstPointF is where the first finger landed and is the origin for drag offsets;
     * mSecondPointF is the pinch midpoint that zoom scales around.
     */
    private PointF mFirstPointF,mSecondPointF;
    /**
     * Finger spacing when the pinch began; each zoom ratio is the current spacing divided by it.
     */
    private float mDistance =1.0f;
    private static final int STATE_NONE = 0;
    private static final int STATE_DRAG = 1;
    private static final int STATE_ZOOM = 2;
    /**
     * Buffer reused on every drag move for the snapshot's matrix values, so no array is allocated
     * per event.
     */
    private float matrixValues[] = new float[9];
    /**
     * Drawable size, refreshed on each first touch and read by the edge checks.
     */
    private float intrinsicHeight,intrinsicWidth;
    /**
     * Station category names. The tap handler compares station with entries at indexes 0 to 3, so
     * the list needs four entries once a hit reaches index 3.
     */
    private ArrayList<String> station_list;
    /**
     * route picks which rectangle set is tested ("42K", "14K" or "7K") and station picks the
     * dialog picture. Both start as "" so that no set matches before initValue runs, and both must
     * stay non-null because equals is called on them.
     */
    private String route;
    private String station;

    /**
     * Layout constructor. It takes the bitmap and calls build_image only when the layout supplied
     * a drawable. Otherwise the view has no matrix setup or listener until initValue and
     * build_image run.
     */
    public MyImageView(Context context,AttributeSet attrs){
        super(context, attrs);
        mMatrix= new Matrix();
        mChangeMatrix = new Matrix();
        mFirstPointF = new PointF();
        mSecondPointF = new PointF();
        BitmapDrawable mBitmapDrawable = (BitmapDrawable) getDrawable();
        route = "";
        station = "";
        if(mBitmapDrawable != null){
            mBitmap= mBitmapDrawable.getBitmap();
            build_image();
        }
    }
    /**
     * Stores the references the tap handler uses and creates fresh matrices and points, with
     * mDistance back at 1.0f, which drops any earlier pan or zoom. It neither redraws nor attaches
     * the listener, so build_image must follow to show the new bitmap and set mDisplayMetrics.
     */
    public void initValue(Bitmap bitmap, Dialog dialog, ImageView route_dialog_img_1, TextView route_dialog_tv_1, ArrayList<String> station_list_1, String route_1, String station_1){
        mBitmap= bitmap;
        mDialog = dialog;
        route_dialog_img = route_dialog_img_1;
        route_dialog_tv = route_dialog_tv_1;
        station_list = station_list_1;
        route = route_1;
        station = station_1;
        mMatrix = new Matrix();
        mChangeMatrix = new Matrix();
        mFirstPointF = new PointF();
        mSecondPointF = new PointF();
        mDistance = 1.0f;
    }

    /**
     * Corrects a zoom that left its range, and only while pinching; index 0 of the values is the x
     * scale. Below mMinScale the matrix is rebuilt at the starting scale and offset, which drops
     * any pan: a pinch down to 0.9 snaps back to 1.3 at (mCenterX, mCenterY). Above mMaxScale the
     * matrix returns to the pinch snapshot. It runs after setImageMatrix, so a later event's
     * setImageMatrix call carries the correction to the view.
     */
    private void Scale() {
        float mValues[] = new float[9];
        mMatrix.getValues(mValues);
        if (mState == STATE_ZOOM) {
            if (mValues[0] < mMinScale) {
                mMatrix.setScale(mMinScale,mMinScale);
                mMatrix.postTranslate(mCenterX,mCenterY);
            }
            if (mValues[0] > mMaxScale) {
                mMatrix.set(mChangeMatrix);
            }
        }
    }
    /**
     * Needs two pointers. For example, (100,100) and (400,500) give sqrt(300² + 400²) = 500.
     */
    private float Spacing (MotionEvent event) {
        //两点间距离公式
        float x = event.getX(0)-event.getX(1);
        float y = event.getY(0)-event.getY(1);
        return (float)Math.sqrt(x*x+y*y);
    }
    /**
     * Writes into the given point instead of returning one, so mSecondPointF is reused; (100,100)
     * and (400,500) give (250,300).
     */
    private void MidPoint (PointF point,MotionEvent event) {
        //两点中点公式
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x/2, y/2);
    }
    /**
     * Needs mBitmap to be set. Every call installs a new listener in place of any earlier one.
     */
    public void build_image(){
        final Context mContext = getContext();
        mDisplayMetrics = mContext.getResources().getDisplayMetrics();

        // MATRIX makes the view draw through the image matrix, which is the matrix the gesture
        // code edits.
        setScaleType(ScaleType.MATRIX);
        setImageBitmap(mBitmap);
        // Int division on screen and unscaled bitmap sizes puts the picture half a screen across
        // and a third of the way down. A 1080×1920 screen and a 1000×1400 bitmap give 540−500 = 40
        // and 640−700 = −60.
        mCenterX = mDisplayMetrics.widthPixels/2 - mBitmap.getWidth()/2;
        mCenterY = mDisplayMetrics.heightPixels/3 - mBitmap.getHeight()/2;
        // Scale from the origin first, then translate, so the offsets are in screen pixels and are
        // not scaled.
        mMatrix.setScale(mMinScale, mMinScale);
        mMatrix.postTranslate(mCenterX, mCenterY);
        setImageMatrix(mMatrix);

        setOnTouchListener(new OnTouchListener() {
            // Returning true consumes every event, so this view receives the whole gesture.
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Snapshot of the matrix and the finger position, which later moves
                        // rebuild from; intrinsic size is reread so the edge checks match the
                        // drawable now shown.
                        mChangeMatrix.set(mMatrix);
                        mFirstPointF.set(event.getX(), event.getY());
                        mState = STATE_DRAG;
                        getIntrinsicWidthHeight();
                        Loog.d(TAG, "event getRawX=" + event.getRawX() + "getRawY=" + event.getRawY());
                        float x_ = event.getX();
                        float y_ = event.getY();
                        Matrix m = new Matrix();

                        // The inverse of the current image matrix maps a point of this view back
                        // into bitmap space. This keeps the hit rectangles fixed to the map picture
                        // whatever pan or zoom is applied. The view's own coordinates are used, as
                        // the image matrix is, so its offset on screen does not shift the point.
                        getImageMatrix().invert(m);

                        float[] touchPoint = new float[]{x_, y_};
                        // Example: with scale 1.3 and offset (40, −60), a touch at (170, 70) maps
                        // to ((170−40)/1.3, (70+60)/1.3) = (100, 100) in the bitmap.
                        m.mapPoints(touchPoint);
                        x_ = touchPoint[0];
                        y_ = touchPoint[1];
                        Loog.d(TAG, "touchPoint x=" + x_ + ", y=" + y_);
                        // Each rectangle's edges are 480-dpi values rescaled by
                        // getDifferentDpiLocation and compared strictly, so a point exactly on an
                        // edge misses. In the else-if chain the first match wins. Here the start
                        // and 40K rectangles overlap (x 1050–1100, y 1250–1280 before scaling),
                        // and the start one takes that area.
                        if(route.equals("42K")){
                            if(x_ > getDifferentDpiLocation(1050) && x_ < getDifferentDpiLocation(1150) && y_ > getDifferentDpiLocation(1250) && y_ < getDifferentDpiLocation(1350)){
                                // The label is set as soon as a rectangle matches, but the dialog
                                // opens only if station equals an entry that has a picture here;
                                // for the start spot that is index 2 alone.
                                route_dialog_tv.setText("起點"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_42_1);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(970) && x_ < getDifferentDpiLocation(1100) && y_ > getDifferentDpiLocation(1180) && y_ < getDifferentDpiLocation(1280)){
                                route_dialog_tv.setText("40K"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_42_1);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_42_1);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_42_2);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_42_1);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(840) && x_ < getDifferentDpiLocation(950) && y_ > getDifferentDpiLocation(1100) && y_ < getDifferentDpiLocation(2100)){
                                route_dialog_tv.setText("5K"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_42_2);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_42_2);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_42_3);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_42_2);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(750) && x_ < getDifferentDpiLocation(870) && y_ > getDifferentDpiLocation(960) && y_ < getDifferentDpiLocation(1250)){
                                route_dialog_tv.setText("35K"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_42_3);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_42_3);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(2))){
                                    // For index 2 the picture depends on height. Above 1050
                                    // (scaled) it sets a different label and picture, so y 1100 at
                                    // 480 dpi takes this branch and y 1000 takes the other.
                                    if(y_ > getDifferentDpiLocation(1050)){
                                        route_dialog_tv.setText("6.3K" + mContext.getString(R.string.station));
                                        route_dialog_img.setImageResource(R.drawable.medical_42_4);
                                        mDialog.show();
                                    }else{
                                        route_dialog_img.setImageResource(R.drawable.medical_42_5);
                                        mDialog.show();
                                    }
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_42_3);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(700) && x_ < getDifferentDpiLocation(770) && y_ > getDifferentDpiLocation(840) && y_ < getDifferentDpiLocation(950)){
                                route_dialog_tv.setText("10K"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_42_4);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_42_4);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_42_6);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_42_4);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(680) && x_ < getDifferentDpiLocation(770) && y_ > getDifferentDpiLocation(700) && y_ < getDifferentDpiLocation(810)){
                                route_dialog_tv.setText("30K"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_42_5);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_42_5);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_42_5);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(570) && x_ < getDifferentDpiLocation(700) && y_ > getDifferentDpiLocation(600) && y_ < getDifferentDpiLocation(700)){
                                route_dialog_tv.setText("15K"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_42_6);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_42_6);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_42_7);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_42_6);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(470) && x_ < getDifferentDpiLocation(530) && y_ > getDifferentDpiLocation(500) && y_ < getDifferentDpiLocation(600)){
                                route_dialog_tv.setText("25K"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_42_7);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_42_7);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_42_8);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_42_7);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(340) && x_ < getDifferentDpiLocation(400) && y_ > getDifferentDpiLocation(450) && y_ < getDifferentDpiLocation(550)){
                                route_dialog_tv.setText("20K"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_42_8);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_42_8);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_42_8);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(210) && x_ < getDifferentDpiLocation(260) && y_ > getDifferentDpiLocation(500) && y_ < getDifferentDpiLocation(570)){
                                route_dialog_tv.setText("42K折返"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_42_9);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_42_9);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_42_9);
                                    mDialog.show();
                                }

                            }
                        }else if(route.equals("14K")){
                            if(x_ > getDifferentDpiLocation(750) && x_ < getDifferentDpiLocation(830) && y_ > getDifferentDpiLocation(1200) && y_ < getDifferentDpiLocation(1270)){
                                route_dialog_tv.setText("起點"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_14_1);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(750) && x_ < getDifferentDpiLocation(800) && y_ > getDifferentDpiLocation(1120) && y_ < getDifferentDpiLocation(1170)){
                                route_dialog_tv.setText("5K"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_14_1);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(800) && x_ < getDifferentDpiLocation(850) && y_ > getDifferentDpiLocation(1050) && y_ < getDifferentDpiLocation(1170)){
                                route_dialog_tv.setText("14K/7K/3.5K野柳隧道前"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_14_1);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_14_2);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_14_1);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(660) && x_ < getDifferentDpiLocation(750) && y_ > getDifferentDpiLocation(1060) && y_ < getDifferentDpiLocation(1170)){
                                route_dialog_tv.setText("12K"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_14_2);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_14_2);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_14_3);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_14_2);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(570) && x_ < getDifferentDpiLocation(620) && y_ > getDifferentDpiLocation(1020) && y_ < getDifferentDpiLocation(1100)){
                                route_dialog_tv.setText("42K路線的5K"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_14_3);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_14_4);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_14_3);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(510) && x_ < getDifferentDpiLocation(560) && y_ > getDifferentDpiLocation(920) && y_ < getDifferentDpiLocation(1020)){
                                route_dialog_tv.setText("14K折返"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(0))){
                                    route_dialog_img.setImageResource(R.drawable.sensor_14_3);
                                    mDialog.show();
                                }

                            }
                        }else if(route.equals("7K")){
                            // The 7K route tests only the start and shared rectangles.
                            if(x_ > getDifferentDpiLocation(750) && x_ < getDifferentDpiLocation(830) && y_ > getDifferentDpiLocation(1200) && y_ < getDifferentDpiLocation(1270)){
                                route_dialog_tv.setText("起點"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_14_1);
                                    mDialog.show();
                                }
                            }else if(x_ > getDifferentDpiLocation(800) && x_ < getDifferentDpiLocation(850) && y_ > getDifferentDpiLocation(1050) && y_ < getDifferentDpiLocation(1170)){
                                route_dialog_tv.setText("14K/7K/3.5K野柳隧道前"+mContext.getString(R.string.station));
                                if(station.equals(station_list.get(1))){
                                    route_dialog_img.setImageResource(R.drawable.toilet_14_1);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(2))){
                                    route_dialog_img.setImageResource(R.drawable.medical_14_2);
                                    mDialog.show();
                                }else if(station.equals(station_list.get(3))){
                                    route_dialog_img.setImageResource(R.drawable.water_14_1);
                                    mDialog.show();
                                }
                            }
                        }


                        break;
                    // Lifting one finger while others stay ends the gesture mode, so the remaining
                    // moves are ignored until a new first touch.
                    case MotionEvent.ACTION_POINTER_UP:
                        mState = STATE_NONE;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mState == STATE_DRAG) {
                            // Rebuilds from the snapshot and applies the total offset since the
                            // first touch, clamped with the snapshot's scale and translation, so
                            // steps never pile up.
                            mMatrix.set(mChangeMatrix);
                            mMatrix.getValues(matrixValues);
                            float dx = event.getX()-mFirstPointF.x;
                            float dy = event.getY()-mFirstPointF.y;
                            dx = checkDxBound(matrixValues,dx);
                            dy = checkDyBound(matrixValues,dy);
                            mMatrix.postTranslate(dx, dy);
                        } else if (mState == STATE_ZOOM) {
                            float newDistance = Spacing(event);
                            // Spacing of 10 px or less is ignored. The ratio is against the
                            // starting spacing and scales around the starting midpoint: going from
                            // 200 to 300 px gives 1.5.
                            if (newDistance > 10f) {
                                mMatrix.set(mChangeMatrix);
                                float scal = newDistance/mDistance;
                                mMatrix.postScale(scal, scal,mSecondPointF.x,mSecondPointF.y);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Stores the starting finger spacing that later zoom ratios divide by,
                        // snapshots the matrix and the midpoint to zoom around, and starts zooming.
                        mDistance = Spacing(event);
                        mChangeMatrix.set(mMatrix);
                        MidPoint(mSecondPointF, event);
                        mState = STATE_ZOOM;
                        break;
                }
                // Pushes mMatrix on every event, a plain first touch included, then lets Scale
                // correct a zoom outside the limits.
                setImageMatrix(mMatrix);
                Scale();
                Log.d(TAG, "setOnTouchListener");
                return true;
            }
        });
    }

    /**
     * Keeps the scaled picture covering the view across; values[0] is the x scale and values[2]
     * the x translation. If the scaled width is narrower than the view, no horizontal move is
     * allowed. Otherwise the translation stays in [−(scaledWidth−viewWidth), 0]. With scale 2,
     * width 1000 and view 1080 the range is [−920, 0], so from −100 a dx of 300 becomes 100 and
     * −900 becomes −820.
     */
    private float checkDxBound(float values[],float dx){
        float width = getWidth();
        if(values[0]*intrinsicWidth < width){
            return 0;
        }
        if(values[2]+dx > 0){
            dx = -values[2];
        }else if(values[2]+dx < -(values[0]*intrinsicWidth-width)){
            dx = -(values[0]*intrinsicWidth-width)-values[2];
        }
        return dx;
    }

    /**
     * Same rule vertically, with the y scale at index 4 and the y translation at index 5. For
     * example, a scaled height of 1500 in an 1800-pixel view returns 0, so the picture cannot move
     * up or down.
     */
    private float checkDyBound(float values[],float dy){
        float height = getHeight();
        if(values[4]*intrinsicHeight < height){
            return 0;
        }
        if(values[5]+dy > 0){
            dy = -values[5];
        }else if(values[5]+dy < -(values[4]*intrinsicHeight-height)){
            dy = -(values[4]*intrinsicHeight-height)-values[5];
        }
        return dy;
    }
    /**
     * Needs a drawable; called on each first touch so the sizes follow the picture now shown.
     */
    private void getIntrinsicWidthHeight(){
        Drawable drawable = getDrawable();
        intrinsicHeight = drawable.getIntrinsicHeight();
        intrinsicWidth = drawable.getIntrinsicWidth();
    }
    /**
     * Rescales a coordinate given at 480 dpi to this screen's densityDpi, rounded to the nearest
     * int: 1050 becomes 700 at 320 dpi and stays 1050 at 480. It reads mDisplayMetrics, so
     * build_image must have run, and it logs on every call.
     */
    private int getDifferentDpiLocation(int loca){
        int mod_loca = Math.round((loca / 480.0f)*mDisplayMetrics.densityDpi);
        Loog.d(TAG, "location_ori=" + loca +", location_dpi="+mod_loca);
        return mod_loca;
    }
}
