/*
 * Turns a stream of FFT blocks into a loudness bar graph with a seconds ruler and a red playhead,
 * and lets the user trim what was captured. updateVisualizerFFT appends one BarInfo per block,
 * stamped with getTimeMillis(), which adds the live span since startTime to the recordTime banked
 * by stopRecord() and onCut(). onDraw picks one of three layouts: live recording, with editMode
 * and play both off; playback, with play on; or edit mode, where two draggable handles set
 * beginTime and endTime. Because onDraw ends with invalidate(), the view redraws every frame and
 * the clocks advance with no outside calls. Callers turn on editMode, let the user drag the
 * handles, and then call onCut() to drop the bars outside them.
 */
package com.mivolia.androidrecording.visualizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BarGraphView extends View {




    /**
     * Called on every setChange, with true once a handle has been dragged and false when edit mode
     * is entered again.
     */
    public interface OnChangeListener{
        public void onChanged(boolean change);
    }

    private OnChangeListener listener;

    private Paint timePaint = new Paint();
    private Paint centeredTimePaint = new Paint();

    private Paint linePaint = new Paint();
    private Paint barPaint = new Paint();
    private Paint faintBarPaint = new Paint();
    private Paint redPaint = new Paint();

    /**
     * height is in pixels, scaled to the view height at the moment the block arrived, so later
     * size changes do not rescale stored bars.
     */
    class BarInfo{

        public int time,height;
        public BarInfo(int t,int h){
            time = t;
            height = h;
        }
    }

    private List<BarInfo> barList = new ArrayList<>();


    long beginTime = 0,endTime = 0;
    boolean change = false;//是否有过裁切
    float w_p_ms = 0;
    /**
     * Playback length in milliseconds: bars are spread over it during playback, and it divides the
     * edit-mode playhead position.
     */
    int playDuration = 0;
    long startPlayTime = 0;

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    int maxDuration;

    public void setDuration(int duration) {
        this.playDuration = duration  ;
    }

    public BarGraphView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs);
        init();
    }

    public BarGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public BarGraphView(Context context) {
        this(context, null);

    }

    private void init(){
        // pixels per millisecond: 40dp per second
        w_p_ms =  dp2px(40)/1000f;

        startTime = System.currentTimeMillis();

        linePaint.setStrokeWidth(dp2px(1));
        linePaint.setColor(0xffffffff);
        linePaint.setAntiAlias(true);


        barPaint.setStrokeWidth(dp2px(1));
        barPaint.setColor(0xeeffffff);
        barPaint.setAntiAlias(true);

        faintBarPaint.setStrokeWidth(dp2px(1));
        faintBarPaint.setStyle(Paint.Style.FILL);
        faintBarPaint.setColor(0x99ffffff);
        faintBarPaint.setAntiAlias(true);

        redPaint.setStrokeWidth(dp2px(1));
        redPaint.setColor(0xfff96969);
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setAntiAlias(true);
        redPaint.setShadowLayer(5,3,3,0xfff96969);



        timePaint.setAntiAlias(true);
        timePaint.setStyle(Paint.Style.FILL);
        timePaint.setStrokeWidth(dp2px(0.5f));
        timePaint.setColor(0xfff7f7f7);

        timePaint.setTextAlign(Paint.Align.LEFT);
        timePaint.setTextSize(dp2px(8));

        centeredTimePaint.set(timePaint);
        centeredTimePaint.setTextAlign(Paint.Align.CENTER);

        setFocusable(true);
        setClickable(true);
    }

    public void setOnChangeListener(OnChangeListener l){
        listener=l;
    }


    private boolean editMode;





    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Handles are placed only when edit mode is switched on, and getWidth() must already be laid
     * out. Example at density 3: 5000 ms gives 5000*0.1205 = 602.5 px, which is less than 1080-73,
     * so padding = (1080-602.5)/2 = 238.75 and the handles sit at 238.75 and 841.25. Longer
     * recordings get a fixed 12dp margin and are squeezed to fit.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            if (getTimeMillis()*w_p_ms >getWidth()-2*dp2px(12)) {
                padding = dp2px(12);
            } else {
                padding = (getWidth() - getTimeMillis() * w_p_ms) / 2;
            }
            beginPos = padding;
            endPos = getWidth()-padding;
            beginTime = 0;
            endTime = getTimeMillis();
            setChange(false);
        }
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;

        // getPlayTime() counts from this moment, so each new start of playback restarts the
        // playhead.
        if(play) startPlayTime = System.currentTimeMillis();

    }

    boolean play;

    private long getPlayTime(){
        return System.currentTimeMillis() - startPlayTime;
    }

    private TextView timeText;

    public void setTextView(TextView textView){

        this.timeText = textView;

    }

    /**
     * The division is done on ints before widening, so the parts are whole numbers, and minutes
     * wrap each hour. Example: 83450 ms gives 1, 23 and 45, shown as 01:23.45.
     */
    private void updateTime(){
        if(timeText != null){
            int time = getTimeMillis();
            double m =  (((time)%(1000 * 60 * 60)) / (1000 * 60));
            double s = (((time) % (1000 * 60)) / 1000);
            timeText.setText(pad(m ) + ":" + pad(s)
                    + "." + pad((time%1000)/10));
        }
    }
    /**
     * Truncates toward zero and pads only values below 10, so 100 or more is printed as is.
     */
    private String pad(double i){
        int temp = (int)i;
        return temp < 10 ? "0" + temp : temp + "";
    }

    /**
     * The magnitudes of all real/imaginary pairs after the first two bytes (DC and Nyquist) are
     * summed, so the bar follows the loudness of the block. A silent block gives log10(0) =
     * -Infinity, and the max() then floors the bar at 2dp. Example: a single bin with bytes 10
     * and 0 gives magnitude 100 and 20 dB, so the bar is getHeight()*20/300, one fifteenth of the
     * view height.
     */
    public void updateVisualizerFFT(byte[] bytes) {
        float magnitude = 0;
        for (int k = 2; k + 1 < bytes.length; k += 2) {
            magnitude += bytes[k] * bytes[k] + bytes[k + 1] * bytes[k + 1];
        }

        double db = 10 * Math.log10(magnitude);
        int dbValue = (int) Math.max(dp2px(2),getHeight()*db/300f);
        // first bar after startRecord() starts the recording clock
        if(startBarSize==barList.size()){
            startTime=System.currentTimeMillis();
            record=true;
        }
        barList.add(new BarInfo(getTimeMillis(),dbValue));


    }
    long recordTime = 0;

    /**
     * While not recording, this returns only the banked recordTime, which freezes the live layout
     * and the time text.
     */
    public int getTimeMillis() {
        long t=recordTime + (record?System.currentTimeMillis() - startTime:0);
        return (int)t;
    }

    /**
     * The 0.5 is added but never rounded away, so each result is half a pixel larger; at density
     * 3, dp2px(12) is 36.5.
     */
    public float dp2px(float dp){
        float scale = getResources().getDisplayMetrics().density;
        return dp*scale+0.5f;
    }


    float startTouchX;

    /**
     * Works only in edit mode while not playing. DOWN picks the handle within 12dp of the touch,
     * preferring the begin handle when both are in range. MOVE adds the delta since the last
     * event, clamps it, keeps at least 12dp between handles, and maps the position linearly to
     * time. Example: padding 238.75, width 1080, 5000 ms, beginPos 420.25 gives 181.5*5000/602.5 =
     * 1506 ms.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(editMode && !play ) {

            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    if(inside(event.getX(),beginPos)){
                        pressBeginLine=true;
                        startTouchX = event.getX();
                    }else  if(inside(event.getX(),endPos)){
                        pressEndLine=true;
                        startTouchX = event.getX();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pressBeginLine=false;
                    pressEndLine = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float s = event.getX() - startTouchX;
                    if(pressBeginLine){
                        beginPos  = checkRange(beginPos+ s);
                        if(beginPos>endPos-dp2px(12)) beginPos=endPos-dp2px(12);
                        beginTime =  (int)((beginPos-padding)*getTimeMillis()/(getWidth()-2*padding));
                        setChange(true);
                    }else if(pressEndLine){

                        endPos = checkRange(endPos+s);
                        if(endPos<beginPos+dp2px(12)) endPos=beginPos+dp2px(12);
                        endTime =  (int)((endPos-padding)*getTimeMillis()/(getWidth()-2*padding));
                        setChange(true);
                    }
                    // Resetting the anchor makes each MOVE apply only its own increment rather
                    // than the total since DOWN.
                    startTouchX = event.getX();
                    break;
            }
        }
        // setClickable(true) in init makes the superclass return true, so MOVE and UP keep
        // arriving after DOWN.
        return super.onTouchEvent(event);
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
        if(listener!=null){
            listener.onChanged(change);
        }
    }

    /**
     * Clears the flag without notifying the listener, unlike setChange.
     */
    public void cutted(){
        change = false;

    }

    /**
     * Strict hit zone of 12dp on each side of the handle.
     */
    private boolean inside(float x,float target){
        return x>target-dp2px(12)&&x<dp2px(12) +target;
    }

    /**
     * Keeps handles inside the bars' area, from padding to width minus padding.
     */
    private float checkRange(float x){

        if(x<padding){
            x = padding;
        }else if(x>(getWidth() - padding)){
            x = getWidth() - padding;
        }

        return x;
    }

    boolean pressBeginLine = false,pressEndLine = false;


    float beginPos,endPos,padding;


    /**
     * time is read once so every element in this frame uses the same instant.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int time = getTimeMillis();

        // Fills the bottom 12dp strip with the text paint.
        canvas.drawRect(0,getHeight()-dp2px(12),getWidth(), getHeight(), timePaint);


        canvas.drawLine(0, getHeight() /2, getWidth(), getHeight() /2, faintBarPaint);

        if(!editMode) {
            //画时间轴
            if(play) {
                long playTime = getPlayTime();
                if(timeText != null){
                    timeText.setText("");
                }

                // Bars are spread evenly over the playback width rather than placed by their own
                // time stamps.
                float barSpacing = (playDuration * this.w_p_ms) / barList.size();
                float startX = dp2px(1);
                startX += playTime*this.w_p_ms;
                float st = dp2px(1);
                // The playhead moves right until mid-view and then stays there while st scrolls
                // the content left. Example: playTime 6000, w_p_ms 0.1205, width 1080, density 3
                // gives 3.5+723 > 540, so startX is 540 and st = 3.5+540-723 = -179.5.
                if(startX>getWidth()/2){
                    startX = getWidth()/2;

                    st= dp2px(1)+getWidth()/2 - playTime* this.w_p_ms;
                }

                for (int i = 0; i < barList.size(); i++) {
                    float x =  st + i * barSpacing;

                    // Skips bars more than 50 px past the left edge.
                    if (x <-50) continue;

                    // Each bar rises its full height above the midline and is mirrored below at
                    // half height in the faint paint.
                    canvas.drawLine(x, -barList.get(i).height+getHeight() /2, x, getHeight() /2, barPaint);
                    canvas.drawLine(x, getHeight() /2+barList.get(i).height/2, x, getHeight() /2, faintBarPaint);
                }
                canvas.drawLine(0,dp2px(12),getWidth(),dp2px(12),timePaint);
                //刻度
                for(int i = 0;i<1000000000;i++){
                    float x = st +i * 250*this.w_p_ms;
                   if (x <-50) continue;


                    if (i % 4 == 0) {
                        canvas.drawLine(x, dp2px(1), x, dp2px(12), timePaint);
                        canvas.drawText(pad(i / 4 / 60) + ":" + pad(i / 4 % 60), x + dp2px(2), dp2px(7), timePaint);
                    }else{
                        canvas.drawLine(x, dp2px(9), x, dp2px(12), timePaint);
                    }
                    if(x>getWidth()) break;
                }

                drawRedLine(canvas, startX);

            }else{
                // Once the recorded width passes half the view, st shifts everything left so the
                // newest instant stays centred.
                float st =0;
                if(time*w_p_ms >getWidth()/2){

                    st= getWidth()/2 - time* this.w_p_ms ;
                }
                if (!barList.isEmpty()) {

                    // Bars share the recorded span evenly, so spacing shrinks as blocks arrive
                    // faster than the clock.
                    float barSpacing = (time * this.w_p_ms) / barList.size();
                    // The faint baseline runs only up to the time of the newest bar.
                    canvas.drawLine(0,getHeight() /2,st+barList.get(barList.size()-1).time*this.w_p_ms,getHeight() /2,faintBarPaint);
                    for (int i = 0; i < barList.size(); i++) {
                        float x =  st + i * barSpacing;



                        if (x <-50) continue;

                        canvas.drawLine(x, -barList.get(i).height+getHeight() /2, x, getHeight() /2, barPaint);
                        canvas.drawLine(x, getHeight() /2+barList.get(i).height/2, x, getHeight() /2, faintBarPaint);
                    }

                }

                canvas.drawLine(0,dp2px(12),getWidth(),dp2px(12),timePaint);
                for(int i = 0;i<1000000000;i++){
                    float x = st +i * 250*this.w_p_ms;

                    if (x <-50) continue;


                    if (i % 4 == 0) {
                        canvas.drawLine(x, dp2px(1), x, dp2px(12), timePaint);
                        canvas.drawText(pad(i / 4 / 60) + ":" + pad(i / 4 % 60), x + dp2px(2), dp2px(7), timePaint);
                    }else{
                        canvas.drawLine(x, dp2px(9), x, dp2px(12), timePaint);
                    }
                    if(x>getWidth()) break;
                }

                drawRedLine(canvas, time*this.w_p_ms +st);
                updateTime();
            }
        }else {

            // All bars are fitted between the two paddings; onCut uses the same formula to decide
            // which bars fall inside the handles.
            float barSpacing = (getWidth()-2*padding) / barList.size();


            // Thins bars that would sit closer than about 1dp. Example: 600 bars over 602.5 px
            // gives spacing 1.004, and 3.5/1.004 gives a step of 3.
            int step = Math.max(1, (int)(dp2px(1)/barSpacing));

            for (int i = 0; i < barList.size(); i+=step) {
                float x = padding + i * barSpacing;
                canvas.drawLine(x, -barList.get(i).height + getHeight() / 2, x, getHeight() / 2, barPaint);
                canvas.drawLine(x, getHeight() / 2 + barList.get(i).height / 2, x, getHeight() / 2, faintBarPaint);
            }

            // Shades the selected range between the handles.
            canvas.drawRect(beginPos,dp2px(12), endPos, getHeight()-dp2px(12), faintBarPaint);
            drawRedLine(canvas,beginPos);
            drawRedLine(canvas,endPos);

            canvas.drawText(pad((beginTime/1000)/60)+":"+pad((beginTime/1000)%60),beginPos,dp2px(7),centeredTimePaint);
            canvas.drawText(pad((endTime/1000)/60)+":"+pad((endTime/1000)%60),endPos,dp2px(7),centeredTimePaint);

            if(timeText != null){
                // The external text shows the length of the selection, formatted like updateTime.
                double totalTime = endTime-beginTime;
                double m =  (((totalTime)%(1000 * 60 * 60)) / (1000 * 60));
                double s = (((totalTime) % (1000 * 60)) / 1000);
                timeText.setText(pad(m ) + ":" + pad(s)
                        + "." + pad((totalTime%1000)/10));

            }

            if (play) {
                long playTime = getPlayTime();

                // The head moves from beginPos to endPos in proportion to playTime/playDuration
                // and is capped at endPos.
                int head = (int) Math.min(endPos,beginPos+(endPos-beginPos)*getPlayTime() / playDuration);


                drawRedLine(canvas,head);

            }

        }
        // Requests the next frame, which keeps the clocks and the playhead moving while the view
        // is shown.
        invalidate();
    }


    /**
     * A vertical line inset 12dp from top and bottom, with a 2dp dot at each end.
     */
    private void drawRedLine(Canvas canvas,float pos){

        canvas.drawLine(pos,dp2px(12),pos,getHeight()-dp2px(12),redPaint);
        canvas.drawCircle(pos,dp2px(12),dp2px(2),redPaint);
        canvas.drawCircle(pos,getHeight()-dp2px(12),dp2px(2),redPaint);

    }

    /**
     * Snapshot of the bars at a fixed 1.5dp spacing on a yellow 2.2:1 bitmap 16dp narrower than
     * the view, centred on the bitmap's midline. Stored heights come from the view, so tall bars
     * may be clipped; the loop stops after the first bar past the width.
     */
    public Bitmap getAudioBitmap(){
        float padding = dp2px(8);
        int width = (int)(getWidth() - 2 * padding);
        int height = (int)(width/2.2);
        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xffffd800);


        float barSpacing = dp2px(1.5f);


        for (int i = 0; i < barList.size(); i++) {
            float x = padding + i * barSpacing;

            canvas.drawLine(x, -barList.get(i).height + canvas.getHeight() / 2, x, canvas.getHeight() / 2, barPaint);
            canvas.drawLine(x, canvas.getHeight() / 2 + barList.get(i).height / 2, x, canvas.getHeight() / 2, faintBarPaint);
            if(x>width) break;

        }
        return bitmap;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Walks backwards so that removing an index never shifts bars still to be checked. Kept bars
     * keep their original time stamps, and recordTime becomes the selected length, so
     * getTimeMillis() reports the trimmed duration.
     */
    public void onCut() {
        float barSpacing = (getWidth()-2*padding) / barList.size();
        for (int i = barList.size()-1; i >=0; i--) {
            float x = padding + i * barSpacing;
            Log.v("view","x: "+x+" s: "+beginPos+" end:"+endPos);
            if(x<beginPos || x>endPos) barList.remove(i);
        }
        Log.v("view",barList.size()+" barList ");
        recordTime = endTime - beginTime;
    }

    long startTime=0;

    /**
     * Only marks the current bar count; the clock and the record flag start with the next FFT
     * block.
     */
    public void startRecord() {
        startBarSize=barList.size();
    }
    boolean record=false;

    int startBarSize=0;

    public boolean isRecording() {
        return record;
    }

    /**
     * Banks the elapsed span only while recording, so a second call adds nothing.
     */
    public void stopRecord(){
        if(record) {
            recordTime +=(System.currentTimeMillis() - startTime);
            record=false;
        }
    }

}
