/*
 * A vertical selector that cycles without end through three sound images, driven by drag, fling or
 * direct calls. Three stacked image views show the previous, current and next image around
 * selectSound. The resting scroll offset is one view height, so the middle image is in view.
 * Moving up or down first updates selectSound and notifies the listener, then animates the scroll
 * to 0 or to twice the height. When the Scroller reaches its end, computeScroll redraws the three
 * images around the new selection and snaps back to the middle offset, so the cycle can repeat.
 */
package jp.co.evvaza.android.undo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import jp.co.evvaza.android.undo.R;

/**
 * 無限スクロール可能な音楽選択レイアウトクラス
 */
public class SoundScrollLayout extends LinearLayout {
  /**
   * 各サウンドのイメージを格納した配列
   */
  private int[] soundImages = {R.drawable.daikei,
                               R.drawable.hatto_bell,
                               R.drawable.sodo_bell};
  
  /**
   * Filled in onFinishInflate, so the layout must contain children with these three ids.
   */
  private ImageView upImage, centerImage, downImage; // 各サウンド画像ビュー
  
  /**
   * Index into soundImages; SoundSelectView writes it through setSound and reads it to pick the
   * matching audio.
   */
  public int selectSound; // 選択サウンド
  
  private Scroller scroller; // 無限スクロール用のクラス
  /**
   * Raw screen Y saved on each touch down; onTouchEvent uses it as the origin of the drag offset.
   */
  private int downPositionY; // 画面をクリックしたときのＹ軸位置
  
  // イベント通知するクラス
  private OnSingleTapUpListener singleTapUpListener;
  private OnSoundChangeListener soundChangeListener;
  
  private GestureDetector gestureDetector;
  
  // コンストラクタ
  public SoundScrollLayout(Context context) {
    super(context);
  }
  public SoundScrollLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    // ジェスチャーでスクロールを実現するための処理
    gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
      
      // クリックした時
      @Override
      public boolean onDown(MotionEvent e) {
        downPositionY = (int) e.getRawY();
        return false;
      }
      
      // 画面クリックしてすぐになでた時
      private static final int MIN_FLING_MOVE = 10; // 最小移動閾値
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(scroller.isFinished()) {
          int deltaY = (int)(e2.getY() - e1.getY());
          // A fling only counts when it moves at least 10 pixels vertically and is at least as
          // fast vertically as sideways.
          if(Math.abs(deltaY) >= MIN_FLING_MOVE && Math.abs(velocityX) <= Math.abs(velocityY)) {
            // A finger moving down pulls the image above into view, hence soundUp.
            if(deltaY > 0) { // 下
              soundUp();
            }
            else if(deltaY < 0) { // 上
              soundDown();
            }
            return true;
          }
        }
        
        return false;
      }
      
      // 画面クリック
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        if(singleTapUpListener != null) {
          return singleTapUpListener.onSingleTapUp(e);
        }
        else {
          return false;
        }
      }
      
      // 未使用
      @Override public void onShowPress(MotionEvent e) { }
      @Override public void onLongPress(MotionEvent e) { }
      @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
    });
    
    // スクローラー
    scroller = new Scroller(context, new DecelerateInterpolator());
  }
  
  // Inflaterの終了時に呼ばれる
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    upImage = (ImageView)findViewById(R.id.soundImage1);
    centerImage = (ImageView)findViewById(R.id.soundImage2);
    downImage = (ImageView)findViewById(R.id.soundImage3);
  }
  
  // ウインドウの大きさが変更された時に呼ばれる
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    setSoundImages();
  }
  
  // スクロール処理
  private static final double SCROLL_POS_SLOP = 0.4; // スクロールする最小位置の割合
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Gesture handling runs first; only events it does not consume fall through to manual dragging
    // and release.
    boolean eventResult = gestureDetector.onTouchEvent(event);
    if(!eventResult) {
      // アニメーションが自動で動いている場合は、処理しない
      if(!scroller.isFinished()) {
        return false;
      }
      else if(event.getAction() == MotionEvent.ACTION_MOVE) { // タッチして移動している時
        // Follows the finger: with height 500, dragging 100 pixels down gives scrollY 400, which
        // reveals part of the upper image.
        scrollTo(0, (int)(downPositionY - event.getRawY()) + this.getHeight());
      }
      else if(event.getAction() == MotionEvent.ACTION_UP) { // ユーザーがタッチをやめた時
        // For example, height 500 gives slop 200. Releasing at scrollY 250 gives moveY -250, which
        // passes -200 and selects the upper sound, while scrollY 400 gives -100 and springs back.
        int slop = (int)(this.getHeight() * SCROLL_POS_SLOP);
        int moveY = getScrollY() - this.getHeight();
        if(moveY < -slop) { // 現在表示されてる画像の上の音楽に切り替える
          soundUp();
        }
        else if(moveY > slop) { // 現在表示されてる画像の下の音楽に切り替える
          soundDown();
        }
        else { // そうでない場合は、同じ位置に戻す
          soundCenter();
        }
      }
    }
    return true;
  }
  
  // 処理を行うならこのメソッドでアニメーションを行う
  @Override
  public void computeScroll() {
    super.computeScroll();
    
    if(scroller.computeScrollOffset()) { // スクローラーが移動値を計算しているか
      // No movement this frame, so it only requests another draw to keep the animation running.
      if(scroller.getCurrY() == getScrollY()) {
        invalidate(); // 再描画を要求
      }
      else {
        scrollTo(0, scroller.getCurrY());
        if(scroller.getCurrY() == scroller.getFinalY()) {
          // Stops the Scroller at its final position so setSoundImages can reset the images and
          // offset for the new selection.
          scroller.forceFinished(true);
          setSoundImages(); // 実数表示値に戻す
        }
      }
    }
  }
  
  // 画像を変更する
  private void setSoundImages() {
    // Exceptions from the index lookup are only printed; the offset below is still reset.
    try {
      upImage.setImageResource(this.getSoundImageResource(-1));
      centerImage.setImageResource(this.getSoundImageResource());
      downImage.setImageResource(this.getSoundImageResource(1));
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    
    // 虚数表示から実数表示へ切り替えるため、Y軸分、移動させる
    scrollTo(0, this.getHeight());
  }
  
  // 上にスクロール（下から上へスクロール）
  public void soundUp() {
    if(scroller.isFinished()) {
      // Scrolling to offset 0 brings the upper image fully into view.
      int dy = -getScrollY(); // 移動Ｙ軸サイズを計算（完全に移動も含む）
      
      // The selection changes before the animation starts, so the listener already sees the new
      // index while the images are still moving.
      selectSound = getRealPosition(-1); // 選択音を取得
      scroller.startScroll(0, getScrollY(), 0, dy);
      invalidate(); // 再描画を要求
      
      if(soundChangeListener != null) {
        soundChangeListener.onSoundChange(selectSound);
      }
    }
  }
  
  // 下にスクロール（上から下へスクロール）
  public void soundDown() {
    if(scroller.isFinished()) {
      // The target offset is twice the height, where the lower image fills the view.
      int dy = (this.getHeight() * 2) - getScrollY(); // 移動Ｙ軸サイズを計算（完全に移動も含む）
      
      selectSound = getRealPosition(1); // 選択音を取得
      scroller.startScroll(0, getScrollY(), 0, dy);
      invalidate(); // 再描画を要求
      
      if(soundChangeListener != null) {
        soundChangeListener.onSoundChange(selectSound);
      }
    }
  }
  
  // スクロールを中央の位置に戻す
  public void soundCenter() {
    if(scroller.isFinished()) {
      // Moves back to the resting offset of one height without changing the selection.
      int dy = this.getHeight() - getScrollY(); // 移動Ｙ軸サイズを計算
      scroller.startScroll(0, getScrollY(), 0, dy);
      invalidate(); // 再描画を要求
    }
  }
  
  // 中央に置いているサウンド
  public int getSoundImageResource() throws Exception {
    return soundImages[selectSound];
  }
  
  // windex分の音楽画像を取得する
  public int getSoundImageResource(int windex) throws Exception {
    int position = getRealPosition(windex);
    return soundImages[position];
  }
  
  // 音楽リストの数より、windex分加算された音楽リストの何番目かを取得する
  private int getRealPosition(int windex) {
    // Wraps around the three images: with selectSound 0 and windex -1, i is -1 and the result is 3
    // - 1 = 2; with selectSound 2 and windex 1, 3 % 3 gives 0.
    int i = selectSound + windex; // 現在選択している音にwindex分加算したもの
    int realPosition;
    if (i >= 0) {
      realPosition = i % soundImages.length;
    }
    else {
      realPosition = soundImages.length - (-i % soundImages.length);
    }
    return realPosition;
  }
 
  
  /**
   * 画面をクリックした時のリスナーオブジェクトを設定します。
   * @param listener 設定する OnSingleTapUpListener
   */
  public void setOnSingleTapUpListener(OnSingleTapUpListener listener) {
    singleTapUpListener = listener;
  }
  public interface OnSingleTapUpListener {
    boolean onSingleTapUp(MotionEvent e);
  }
  
  /**
   * サウンドが変更されたときに呼び出されるリスナーオブジェクトを設定します。
   * @param listener 設定する OnSoundChangeListener
   */
  public void setOnSoundChangeListener(OnSoundChangeListener listener) {
    this.soundChangeListener = listener;
  }
  public interface OnSoundChangeListener {
    void onSoundChange(int no);
  }
 
}
