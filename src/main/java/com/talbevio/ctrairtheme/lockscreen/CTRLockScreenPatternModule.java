/*
 * Turns the base lock-screen pattern grid into animated dots and colours its results. Each dot is
 * a CTRButton: pressing it hides its bubble layer, plays a burst and sends its candy sprite away,
 * and middle-column dots also drive the AmNiam character. A successful pattern turns the chosen
 * dots and lines green and hands over to the base success handling 0.5 s later. A cleared or
 * failed pattern turns them red, blocks touch for 1 s, then resets every button and restores its
 * candy. setAmNiam must be called before any middle-column dot is pressed, because that path uses
 * amNyam.
 */
package com.talbevio.ctrairtheme.lockscreen;

import android.content.Context;
import android.util.Log;

import com.talbevio.ctrairtheme.AmNiam;
import com.talbevio.ctrairtheme.AmNiamComparator;
import com.talbevio.ctrairtheme.CTRSoundsType;
import com.talbevio.graphics.animations.AnimationManager;
import com.talbevio.graphics.animations.CandyFailAnimation;
import com.talbevio.graphics.animations.Delay;
import com.talbevio.graphics.animations.Event;
import com.talbevio.graphics.animations.FadeWidget;
import com.talbevio.graphics.animations.ScaleToWidget;
import com.talbevio.graphics.animations.Sequence;
import com.talbevio.graphics.animations.SetVisible;
import com.talbevio.graphics.animations.Stream;
import com.talbevio.graphics.components.Button;
import com.talbevio.graphics.components.Line;
import com.talbevio.graphics.components.Sprite;
import com.talbevio.graphics.components.SpriteAnimation;
import com.talbevio.graphics.components.Widget;
import com.talbevio.lockscreen.LockScreenCash;
import com.talbevio.lockscreen.component.LockScreenPatternModule;
import com.talbevio.sounds.MediaPlayerManager;
import com.talbevio.sounds.SoundsType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.esotericsoftware.spine.AnimationState;

import java.util.concurrent.Callable;

public class CTRLockScreenPatternModule extends LockScreenPatternModule {
    /**
     * While true, all three touch overrides return false without reaching the base class.
     * clearAfterSelect sets it and its delayed event clears it.
     */
    private boolean blockInput = false;
    /**
     * Set by onRepeatPattern so that the next clearAfterSelect skips the red marking. The delayed
     * reset in clearAfterSelect puts it back to false.
     */
    boolean clearBeforeRepeat = false;
    /**
     * Static, so one timestamp in milliseconds is shared by every button of every module instance.
     * It limits the eat sound to once per 1500 ms.
     */
    private static volatile long lastEatSountTime = 0;
    /**
     * Set through setAmNiam and read only by buttons whose index % 3 == 1.
     */
    AmNiam amNyam;

    public CTRLockScreenPatternModule(Context context) {
        super(context);
    }
    /**
     * Loads both textures from LockScreenCash and passes in the module's own animationManager, so
     * button effects run on the same manager as the module's sequences.
     */
    @Override
    protected Button getPatternButton(int buttonIndex, String normalTexture, String pressedTexture) {
            return new CTRButton(buttonIndex, LockScreenCash.getTexture(normalTexture), LockScreenCash.getTexture(pressedTexture), Button.ButtonMode.TURNON_ONLY, super.animationManager);
    }

    @Override
    protected void onFailPattern(){
        super.onFailPattern();
    }


    /**
     * Setting currentLine to null stops a trailing line from following the finger. The base
     * success step is queued as Delay(0.5) followed by an Event, so the green state is drawn
     * before the base class acts.
     */
    @Override
    protected void onSuccessPattern(){
        currentLine = null;
        // patternList holds the indices of the selected buttons, so each index is tested for
        // membership.
        for(int i=0;i<patternButtons.length;i++){
        if(patternList.contains(i)){
            ((CTRButton)patternButtons[i]).showGreenCircle();
        }}
        final Color color = new Color(0.24705882f, 0.72156864f, 0.039215688f,1);
        for (int i = 0; i < lines.size(); i++) {
            lines.get(i).line.setColor(color);
        }
        Sequence sequence =new Sequence();
        sequence.addAnimation(new Delay(0.5f));
        sequence.addAnimation(new Event(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                onSuccessPatternBase();
                return null;
            }
        }));
        animationManager.addAnimation(sequence);
    }
    /**
     * Needed because inside the anonymous Callable, super refers to Object, not to this module's
     * parent class.
     */
    protected void onSuccessPatternBase(){
        super.onSuccessPattern();
    }
    @Override
    public void update(float delta) {
        super.update(delta);
    }


    @Override
    public boolean touchDown(float x, float y, int pointer) {
        // While input is blocked, the event is reported as unhandled and the base pattern state is
        // left untouched.
        return blockInput ? false : super.touchDown(x, y, pointer);
    }

    @Override
    public boolean touchMove(float x, float y, int pointer) {
        return blockInput ? false : super.touchMove(x, y, pointer);
    }

    @Override
    public boolean touchUp(float x, float y, int pointer) {
        return blockInput ? false : super.touchUp(x, y, pointer);
    }
    @Override
    protected void onRepeatPattern(){
        // The sound plays before the base handling, and the flag is set after it, so only a
        // clearAfterSelect that runs afterwards sees it.
        MediaPlayerManager.playSound(context, SoundsType.PATTERN_CORRECT);
        super.onRepeatPattern();
    clearBeforeRepeat =true;
}
    @Override
    protected void clearAfterSelect(){
        // Red marking reads patternList, so it has to run before patternList is cleared just
        // below.
        if(!clearBeforeRepeat) {
            final Color color = new Color(0.96862745f, 0.23529412f, 0.007843138f, 1);
            for (int i = 0; i < lines.size(); i++) {
                lines.get(i).line.setColor(color);
            }
            for(int i=0;i<patternButtons.length;i++){
                if(patternList.contains(i))
                ((CTRButton)patternButtons[i]).setRedSpriteVisible(true);
            }
        }
        patternList.clear();
        currentLine = null;
        // Input stays blocked until the Event queued below runs, one second later.
        blockInput =true;
        animationManager.addAnimation(new Sequence(new Delay(1f),new Event(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Empties the lists again, because touches handled before blockInput took effect
                // could have added entries. Hiding the red sprite on every button also triggers
                // repeatCandyAnim on each button whose waitRestore is set.
                Log.d("!23","unSelectAllButton");
                unSelectAllButton();
                patternList.clear();
                lines.clear();
                currentLine = null;
                blockInput =false;
                clearBeforeRepeat =false;
                for(int i=0;i<patternButtons.length;i++){
                    ((CTRButton)patternButtons[i]).setRedSpriteVisible(false);
                }
                return null;
            }
        })));
    }
    // Moves the line ends out to the edge of the button circles
    @Override
    protected void normalizeLine(Line line, boolean attachedToPoints) {
        float x1 = line.getX1();
        float y1 = line.getY1();
        float x2 = line.getX2();
        float y2 = line.getY2();
        float tn = 0;
        float angle ;
        // The first button's width sets the radius for every line.
        float radius=patternButtons[0].getWidth()*0.46f;
        if(x2 != x1){
            tn =(y2-y1)/(x2-x1);
            angle = (float) Math.atan(tn);
            // atan only returns angles between -π/2 and π/2, so adding π covers leftward lines.
            // For (100,0) to (0,0), tn is 0, the angle becomes π and deltaX is -46, which puts the
            // start at (54,0).
            if(x1>x2){
                angle+=Math.PI;
            }
        }else{
            if(y2>y1){
                angle= (float) (Math.PI/2);
            }else{
                angle= (float) (1.5f*Math.PI);
            }
        }
        float deltaX = (float) (radius* Math.cos(angle));
        float deltaY = (float) (radius* Math.sin(angle));
        Log.d("PatterModelue", "angle="+angle +"  tn = "+tn +"   x1="+x1+"  x2="+x2+" y1="+y1+"  y2="+y2);
        // Both signs stay 1, so the offsets are applied exactly as computed.
        float signX=1,signY=1;
        if(attachedToPoints){
            line.setPos1(x1+signX*deltaX , y1+ signY*deltaY);
            line.setPos2(x2-signX*deltaX,y2-signY*deltaY);
        }else{
            line.setPos1(x1+signX*deltaX , y1+ signY*deltaY);
        }


    }



    /**
     * An inner class, so it can reach the outer context, amNyam and the shared eat-sound
     * timestamp. render draws the base button, then candy, bubble, burst, green ring and red ring,
     * so later layers cover earlier ones.
     */
    class CTRButton extends Button {

        private boolean mouthOpen = false;
        int index;
        AnimationManager animationManager;
        Sprite candySprite,glassSprite,redSprite,greenSprite;
        com.talbevio.graphics.components.Character explotion;
        public CTRButton(int index, Texture normal, Texture pressed, ButtonMode buttonMode, AnimationManager animationManager) {
            super(normal, pressed, buttonMode);
            this.index = index;
            this.animationManager = animationManager;
            // The overlays start at the button's current position and size. The setX, setY and
            // scale overrides below keep them in step afterwards.
            redSprite = new Sprite(LockScreenCash.getTexture("lockscreen/lock_ellipse_wrong.png"), getX(), getY(), getWidth(), getHeight());
            redSprite.setVisible(false);
            redSprite.setAlignH(Widget.AlignHorizontal.Middle);
            redSprite.setAlignV(Widget.AlignVertical.Center);
            redSprite.setScaleToHeight(getHeight()* 1f);
            greenSprite= new Sprite(LockScreenCash.getTexture("lockscreen/lock_ellipse_right.png"), getX(), getY(), getWidth(), getHeight());
            greenSprite.setVisible(false);
            greenSprite.setAlignH(Widget.AlignHorizontal.Middle);
            greenSprite.setAlignV(Widget.AlignVertical.Center);
            greenSprite.setScaleToHeight(getHeight() * 1f);
            glassSprite = new Sprite(LockScreenCash.getTexture("lockscreen/lock_bubble.png"), getX(), getY(), getWidth(), getHeight());
            glassSprite.setVisible(true);
            glassSprite.setAlignH(Widget.AlignHorizontal.Middle);
            glassSprite.setAlignV(Widget.AlignVertical.Center);
            glassSprite.setScaleToHeight(getHeight() * .9f);
            candySprite = new Sprite(LockScreenCash.getTexture("lockscreen/lock_candy.png"), getX(), getY(), getWidth(), getHeight());
            candySprite.setVisible(true);
            candySprite.setAlignH(Widget.AlignHorizontal.Middle);
            candySprite.setAlignV(Widget.AlignVertical.Center);

            // The burst is created at 1.5 times the button width and starts hidden. startExplosion
            // shows it, and its completion listener hides it again.
            explotion = new com.talbevio.graphics.components.Character("lockscreen/exp/bubble_burst", getWidth() * 1.5f);
            explotion.setVisible(false);
            explotion.getAnimationState().setTimeScale(0.99f);
            explotion.setAlignH(Widget.AlignHorizontal.Middle);
            explotion.setAlignV(Widget.AlignVertical.Center);
        }

        @Override
        public boolean touchDown(float x, float y) {
            Log.d("CTRButton", "touchDown index = " + index + " state="+getState()+" vis="+isVisible()+"   isTouch="+isTouched(x,y));
            return super.touchDown(x, y);
        }
        @Override
        public void setState(ButtonState state) {
            super.setState(state);
            // Only PRESSED starts the effects. repeatCandyAnim sets IDLE, so restoring a button
            // does not trigger a new burst.
            if(state == ButtonState.PRESSED){
            animationManager.addAnimation(new Stream(new SetVisible(SetVisible.VisibleMode.HIDE,glassSprite),new Event(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    startExplosion();
                    startCandyAnim();
                    return null;
                }
            })));

        }}
        @Override
        public void update(float delta) {
            super.update(delta);
            explotion.update(delta);
        }
        @Override
        public void render(SpriteBatch patch) {
            super.render(patch);
            candySprite.render(patch);
            glassSprite.render(patch);
            explotion.render(patch);
            greenSprite.render(patch);
            redSprite.render(patch);
        }
        /**
         * Set when a burst starts. setRedSpriteVisible(false) consumes it, so the candy is
         * restored only once per press.
         */
        boolean waitRestore;
        public void startExplosion(){
            waitRestore=true;
            explotion.setVisible(true);
            explotion.startAnimation("animation",false);
            // The listener of the previous press goes, so one listener hides the burst on completion.
            explotion.getAnimationState().clearListeners();
            explotion.getAnimationState().addListener(new AnimationState.AnimationStateAdapter() {
                @Override
                public void complete(AnimationState.TrackEntry entry) {
                    explotion.setVisible(false);
                }
            });
        }
        /**
         * The green ring is always hidden here, whichever way the red ring is set.
         */
        public void setRedSpriteVisible(boolean vis){
            redSprite.setVisible(vis);
            greenSprite.setVisible(false);
            if(vis == false&&waitRestore==true){
                waitRestore=false;
                repeatCandyAnim();
            }
        }
        public void showGreenCircle(){
            greenSprite.setVisible(true);

        }

        /**
         * The default target height is -0.1 × screen width. Buttons at indices 1, 4, 7, … aim
         * instead at the vertical middle of amNyam and start its niam animation after 0.2 s. Once
         * CandyFailAnimation finishes, the candy is hidden. The aimed buttons then play the
         * throttled eat sound, run niam2 and switch to idle when it completes.
         */
        private void startCandyAnim() {
            float targetY = -Gdx.graphics.getWidth()*0.1f;
            if(index%3==1){
                targetY =amNyam.getRealY()+amNyam.getHeight()/2;
                Log.d("213","startCandyAnim posY="+targetY);
                animationManager.addAnimation(new Sequence(new Delay(0.2f),new Event(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        amNyam.startAnimation("amnyam/niam.atlas",new AmNiamComparator(),null,1);
                        return null;
                    }
                })));

            }
            animationManager.addAnimation(new Stream(new Sequence(new Stream(new CandyFailAnimation(getRealX(), targetY, candySprite)), new Event(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    candySprite.setVisible(false);
                    if(index%3==1) {
                        // The same comparator instance is handed to the idle animation started on
                        // completion.
                        final AmNiamComparator amNiamComparator =new AmNiamComparator();
                        playEatSound();
                        amNyam.startAnimation("amnyam/niam2.atlas", amNiamComparator, new SpriteAnimation.AnimationCompleteInterface() {
                            @Override
                            public void onComplete() {
                                amNyam.startAnimation("amnyam/idle.atlas",amNiamComparator , null, -1);

                            }
                        }, 2);
                    }
                    return null;
                }
            }))));
        }

        private void playEatSound() {
            long currenttime = System.currentTimeMillis();
            // Math.abs also counts a clock that moved backwards as elapsed time. For example, with
            // the last sound at 10000, a call at 11000 gives delta 1000 and stays silent. A call
            // at 12000 gives 2000, plays the sound and stores 12000.
            long delta = Math.abs(lastEatSountTime - currenttime);
            Log.d("PatternModule", "playEatSound currentTime="+currenttime+"   lastEatSountTime="+lastEatSountTime+"   delta="+delta);
            if(delta>1500){
                lastEatSountTime = currenttime;
                Log.d("PatternModule", "playEatSound");
                MediaPlayerManager.playSound(context, CTRSoundsType.AMNIAM_EAT);
            }
        }

        /**
         * Puts the candy back on the button with alpha 0 and scale 0, and shows the bubble at
         * alpha 0 and 1.5 times the button scale. Over 0.3 s both fade in, the bubble shrinks back
         * to the button scale and the candy grows to its earlier scale.
         */
        private void repeatCandyAnim() {
            setState(ButtonState.IDLE);
            candySprite.setX(getRealX());
            candySprite.setY(getRealY());
            candySprite.setAlpha(0);
            candySprite.setVisible(true);
            candySprite.setRotate(0);
            // This has to be read before setScale(0) below, or the grow-back target would be 0.
            float candyScale = candySprite.getScaleX();
            candySprite.setScale(0);
            glassSprite.setAlpha(0);
            glassSprite.setVisible(true);
            float buttonScale = getScaleX();
            glassSprite.setScale(buttonScale * 1.5f);

            float time = 0.3f;
            animationManager.addAnimation(new Stream(new FadeWidget(time, 1f, candySprite), new FadeWidget(time, 1f, glassSprite), new ScaleToWidget(time, buttonScale, glassSprite), new ScaleToWidget(time, candyScale, candySprite)));
        }

        @Override
        public void setX(float x) {
            super.setX(x);
            candySprite.setX(x);
            glassSprite.setX(x);
            redSprite.setX(x);
            explotion.setX(x);
            greenSprite.setX(x);
        }

        @Override
        public void setY(float y) {
            super.setY(y);
            candySprite.setY(y);
            glassSprite.setY(y);
            redSprite.setY(y);
            explotion.setY(y);
            greenSprite.setY(y);
        }

        @Override
        public void setScaleToHeight(float height) {
            super.setScaleToHeight(height);
            candySprite.setScaleToHeight(height);
            glassSprite.setScaleToHeight(height);
            explotion.setScaleToHeight(height);
            redSprite.setScaleToHeight(height);
            greenSprite.setScaleToHeight(height);
            // The origin is re-centred after each resize, so later rotation and scaling of the
            // candy pivot around its middle.
            candySprite.setOriginX(candySprite.getWidth()/2);
            candySprite.setOriginY(candySprite.getHeight()/2);
        }

        @Override
        public void setScaleToWidth(float width) {
            super.setScaleToWidth(width);
            candySprite.setScaleToWidth(width);
            glassSprite.setScaleToWidth(width);
            explotion.setScaleToWidth(width);
            redSprite.setScaleToWidth(width);
            greenSprite.setScaleToWidth(width);
            candySprite.setOriginX(candySprite.getWidth()/2);
            candySprite.setOriginY(candySprite.getHeight()/2);
        }
    }
    /**
     * This must be called before any button with index % 3 == 1 is pressed.
     */
    public void setAmNiam(AmNiam _amNyam  ){
        amNyam =_amNyam;
    }
}
