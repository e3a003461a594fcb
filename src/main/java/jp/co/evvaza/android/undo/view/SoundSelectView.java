/*
 * Wraps a SoundScrollLayout with up and down buttons and plays a preview of the selected sound
 * when the scroller is tapped. onFinishInflate wires the buttons to soundUp and soundDown and
 * registers this view as the tap listener. A tap stops and releases any earlier MediaPlayer, then
 * creates and starts one for the audio at the scroller's selectSound. setSound and
 * setOnSoundChangeListener forward to the scroller, so they need inflation to have finished.
 */
package jp.co.evvaza.android.undo.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.co.evvaza.android.undo.R;

/**
 * 無限スクロール可能な音楽選択コントロール
 */
public class SoundSelectView extends LinearLayout implements SoundScrollLayout.OnSingleTapUpListener {

  private SoundScrollLayout soundScrollLayout;
  /**
   * Kept in the same order as the images in SoundScrollLayout, so one selectSound index picks both
   * the image and the audio.
   */
  private int[] soundAudios = {R.raw.end_daikei, R.raw.end_hatto_bell, R.raw.end_sodo_bell};
  private MediaPlayer soundPlayer; // 試しに音を鳴らす時
  
  public SoundSelectView(Context context) {
    super(context);
  }
  public SoundSelectView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  // Inflaterの終了時に呼ばれる
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    
    // 音楽スクロールコントロール
    soundScrollLayout = (SoundScrollLayout)this.findViewById(R.id.soundScrollLayout);
    soundScrollLayout.setOnSingleTapUpListener(this);
    
    // 上移動ボタンのイベント
    ImageButton btnSoundUp = (ImageButton)this.findViewById(R.id.btnSoundUp);
    btnSoundUp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        soundScrollLayout.soundUp();
      }
    });
    
    // 下移動ボタンのイベント
    ImageButton btnSoundDown = (ImageButton)this.findViewById(R.id.btnSoundDown);
    btnSoundDown.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        soundScrollLayout.soundDown();
      }
    });
  }

  // サウンドを設定するときのメソッド
  public void setSound(int sound) {
    soundScrollLayout.selectSound = sound;
  }
  
  // 音楽を鳴らす
  private void soundPlay() {
    // Releasing the previous player first means only one preview plays at a time and no player is
    // left over between taps.
    stopSound(); // メディアプレイヤーを解放する
    soundPlayer = MediaPlayer.create(this.getContext(), soundAudios[soundScrollLayout.selectSound]);
    soundPlayer.start();
  }
  
  // ビューが外れるときにメディアプレイヤーを解放する
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Frees the player when the view leaves the window, even if a preview is still playing.
    stopSound();
  }
  
  // 音楽を止める
  private void stopSound() {
    if (soundPlayer != null) {
      if (soundPlayer.isPlaying()) {
        soundPlayer.stop();
      }
      soundPlayer.release();
      soundPlayer = null;
    }
  }
  
  // スクロール画面をタッチ時に呼ばれる
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    soundPlay();
    // Returning true tells the scroller the tap was handled.
    return true;
  }
  
  /**
   * サウンドが変更されたときに呼び出される SoundScrollLayout.OnSoundChangeListener を設定します。
   * @param listener 設定する OnSoundChangeListener
   */
  public void setOnSoundChangeListener(SoundScrollLayout.OnSoundChangeListener listener) {
    soundScrollLayout.setOnSoundChangeListener(listener);
  }
  
}
