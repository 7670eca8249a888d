/*
 * Renders a libGDX live wallpaper with three animated characters, green, blue and brown, over
 * layered images that scroll with launcher pages. Character positions are fractions of screen size
 * plus a share of the wallpaper's maximum horizontal shift, recomputed on load and on resize.
 * updateScrollPosses maps a page count to x offsets, centring fewer than five pages inside a
 * five-step grid. offsetChange rescales the launcher's offsets into that grid, and onPageSnap
 * starts an eased scroll that render advances each frame. Blue and brown loop an idle animation
 * from the start, while green's loop is started by AmNyamListener each time green's shifted x
 * position enters the visible range.
 */
package com.talbevio.ctrairtheme.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talbevio.wallpaper.WallpaperCharacter;
import com.talbevio.wallpaper.WallpaperImage;
import com.talbevio.wallpaper.WallpaperLayer;
import com.talbevio.wallpaper.WallpaperRendererLibGdx;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.esotericsoftware.spine.AnimationState;

import java.util.Random;

public class CTRWallpaperRendererLibGdx extends WallpaperRendererLibGdx {


    Context context;
    private static final String TAG = "CTRWallpaperRender";
    /**
     * Completion counters, one per character. They persist across startAnimation calls, so a
     * restart does not reset the cycle towards the next special animation.
     */
    private int greenAnimCount=0;
    private int blueAnimCount=0;
    private int brownAnimCount=0;
    private final int maxAnimCount=5;

    /**
     * Each array is indexed as 0 = green, 1 = blue, 2 = brown. The values are fractions of screen
     * width (X) or height (Y).
     */
    private float[] posPortX ={.15f,.70f,.90f };
    private float[] posPortY ={.45f,.45f,.45f };
    private float[] posLandX ={.30f,.20f,.90f };
    private float[] posLandY ={.30f,.30f,.30f };
    WallpaperCharacter green, blue, brown;
    AmNyamListener greenListener;
    /**
     * Start x offsets for the first image of layers 0, 1 and 2, applied only when updateCharPos is
     * asked to recompute layer offsets.
     */
    private float[] layerOffsetsPort ={ .15f , .0f, .75f };
    private float[] layerOffsetsLand ={.15f, .00f, .75f };

    private int pageIndex=0;

    public CTRWallpaperRendererLibGdx(Context context) {
        super(context);
        this.context=context;
        Log.i(TAG, "CTRWallpaperRenderer" );
    }


    /**
     * Positions the characters, starts their animations, then restores the launcher page from
     * shared preferences (page 2 of 5 when nothing is stored). It snaps to that page and applies
     * its offset at once.
     */
    @Override
    public void onWallpaperLoad() {
        super.onWallpaperLoad();

        updateCharPos(false);
        startAnimation();

        SharedPreferences prefs = mContext.getSharedPreferences("LauncherCustomPrefs", Context.MODE_MULTI_PROCESS);
        int index = prefs.getInt("EXTRA_PAGE_INDEX", 2);
        int count = prefs.getInt("EXTRA_PAGE_COUNT",5);
        Log.i(TAG, "wp loaded, index=" + index + " count="+count);
        onPageSnap(index,count);

        // If the stored index is outside mScreenOffsets, the resulting exception is caught and
        // printed here, so loading still finishes.
        try {
            offsetChange(mScreenOffsets[index], mOffsetY, -1, 1, (int) ((wallpaper.getMaxShiftX() * mPageOffset)), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Does nothing until blue, brown and the wallpaper exist. Green is not started directly; its
     * offset is checked so AmNyamListener can start it once visible, and in landscape its current
     * appearance is replayed.
     */
    private void startAnimation() {
        if (getBrown() != null && getBlue() != null && wallpaper != null) {
            float offsetX = getOffsetX();
            offsetX = offsetX * wallpaper.getMaxShiftX() * wallpaper.getLayers().get(0).getScrollScale();
            getGreenListener().checkOffset(getGreen(), -offsetX);
            if (Gdx.graphics.getWidth() > Gdx.graphics.getHeight()) {
                getGreenListener().reInitAnimation();
            }
            getBlue().getCharacter().startAnimation("blue_idle_anim", false);
            // Listeners are cleared before one is added because this runs on load and on every
            // resize. Otherwise the handlers would stack and each completion would advance the
            // counter several times.
            getBlue().getCharacter().getAnimationState().clearListeners();
            getBlue().getCharacter().getAnimationState().addListener(new AnimationState.AnimationStateAdapter() {
                @Override
                public void complete (AnimationState.TrackEntry entry) {
                    getBlue().getCharacter().getAnimationState().clearTracks();
                    blueAnimCount++;
                    if (blueAnimCount >= maxAnimCount) {
                        blueAnimCount = 0;
                        boolean result = new Random().nextBoolean();
                        if (result) {
                            getBlue().getCharacter().startAnimation("blue_hungry_anim", false);
                        } else {
                            getBlue().getCharacter().startAnimation("blue_look_anim", false);
                        }
                    } else {
                        getBlue().getCharacter().startAnimation("blue_idle_anim", false);
                    }
                }
            });
            getBrown().getCharacter().startAnimation("brown_idle_anim", false);
            getBrown().getCharacter().getAnimationState().clearListeners();
            getBrown().getCharacter().getAnimationState().addListener(new AnimationState.AnimationStateAdapter() {
                @Override
                public void complete (AnimationState.TrackEntry entry) {
                    getBrown().getCharacter().getAnimationState().clearTracks();
                    brownAnimCount++;
                    if (brownAnimCount >= maxAnimCount) {
                        brownAnimCount = 0;
                        boolean result = new Random().nextBoolean();
                        if (result) {
                            getBrown().getCharacter().startAnimation("brown_hungry_anim", false);
                        } else {
                            getBrown().getCharacter().startAnimation("brown_look_anim", false);
                        }
                    } else {
                        getBrown().getCharacter().startAnimation("brown_idle_anim", false);
                    }
                }
            });
        }
    }

    /**
     * Sets the Y and X of all three characters for the current orientation. It needs all three
     * characters and the wallpaper, and when calcWPLayersOffset is true, at least three layers
     * each with an image. resize passes true, and onWallpaperLoad passes false.
     */
    private void updateCharPos(boolean calcWPLayersOffset) {
        if (wallpaper!=null)
            Log.i(TAG, "shiftx="+wallpaper.getMaxShiftX());
        if (getGreen() != null && getBlue() != null && getBrown() != null) {
            float[] offsets ;
            int height = Gdx.graphics.getHeight();
            int width = Gdx.graphics.getWidth();
            if (width > height) {   // landscape
                Log.i(TAG, "updateCharPos land");
                getGreen().setPosY(height * posLandY[0] );
                getBlue().setPosY(height * posLandY[1]);
                getBrown().setPosY(height * posLandY[2]);
                getGreen().setPosX(width * posLandX[0] + wallpaper.getMaxShiftX()*0.60f);
                getBlue().setPosX(width * posLandX[1] + wallpaper.getMaxShiftX()*0.00f);
                getBrown().setPosX(width * posLandX[2] + wallpaper.getMaxShiftX()*1.00f);
                offsets = layerOffsetsLand;
            } else {    // port
                Log.i(TAG, "updateCharPos port");
                getGreen().setPosY(height * posPortY[0] );
                getBlue().setPosY(height * posPortY[1]);
                getBrown().setPosY(height * posPortY[2]);
                // Example: portrait 1080x1920 gives green Y = 1920*0.45 = 864 and X = 1080*0.15 +
                // 0.35*maxShiftX = 162 + 0.35*maxShiftX.
                getGreen().setPosX(width * posPortX[0] + wallpaper.getMaxShiftX()*0.35f);
                getBlue().setPosX(width * posPortX[1] + wallpaper.getMaxShiftX()*0.00f);
                getBrown().setPosX(width * posPortX[2] + wallpaper.getMaxShiftX()*1.00f);
                offsets = layerOffsetsPort;
            }

            if(calcWPLayersOffset) {
                wallpaper.getLayers().get(0).getImages().get(0).setmStart_xoffset(offsets[0]);
                wallpaper.getLayers().get(1).getImages().get(0).setmStart_xoffset(offsets[1]);
                wallpaper.getLayers().get(2).getImages().get(0).setmStart_xoffset(offsets[2]);
                wallpaper.getLayers().get(0).getImages().get(0).setmStart_yoffset(0);
                wallpaper.getLayers().get(1).getImages().get(0).setmStart_yoffset(0);
                wallpaper.getLayers().get(2).getImages().get(0).setmStart_yoffset(0);
            }
            wallpaper.updateWallpaperOrientation();
            if (wallpaper!=null)
                Log.i(TAG, "shiftx="+wallpaper.getMaxShiftX());
        }
    }




    @Override
    public void update(float dt) {
        super.update(dt);
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        updateCharPos(true);
        startAnimation();
    }

    /**
     * Only refreshes the offset table for the new page count; the scroll position is left
     * untouched.
     */
    @Override
    public void onPageChanged(int page, int pageCount) {

        updateScrollPosses(pageCount);
    }

    /**
     * Starts an eased scroll from the current x offset to the target page's offset. An index
     * outside the table still updates pageIndex and the table but starts no scroll.
     */
    @Override
    public void onPageSnap(int index, int count) {
        pageIndex = index;
        updateScrollPosses(count);

        Log.i(TAG, "Snap to page="+index+ " count ="+count);
        if (mScreenOffsets != null && index >= 0 && index < mScreenOffsets.length) {
            if (mInerciya)
                stage.clear();
            curDelay = 0;
            mOffsetStart = getOffsetX();
            mOffsetTo = mScreenOffsets[index];
            mInerciya = true;
        }


    }

    /**
     * Rebuilds the offset table only when the page count changes. Above five pages the offsets are
     * spread evenly: 7 pages give i/6. Otherwise pages take a centred window of the five-step
     * grid. For example, 3 pages give 0.25, 0.5, 0.75; 4 pages give 0 to 0.75; 5 give 0 to 1. In
     * this case mPageOffset stays 0.25.
     */
    void updateScrollPosses(int count ){
        if (mScreenCount != count) {
            mScreenCount = count;
            mScreenOffsets = new float[mScreenCount];
            float[] perfectXOffsets = new float[] {0.0f,.25f,.5f, .75f, 1.00f};
            int PerfectCount = 5;
            if (mScreenCount > PerfectCount){
                mPageOffset = 1f / (mScreenCount - 1);
                for (int i = 0; i < mScreenCount; i++) {
                    mScreenOffsets[i] = i * mPageOffset;
                    Log.i(TAG, "xOffset mScreenOffsets[" + i + "]=" + mScreenOffsets[i]);
                }
            } else {
                mPageOffset = 1f / (PerfectCount - 1);
                int leftPerfectOffset = calcLeftPerfectOffset(PerfectCount, mScreenCount);
                for (int i = 0; i < mScreenCount; i++) {
                    mScreenOffsets[i] = perfectXOffsets[i+leftPerfectOffset];
                    Log.i(TAG, "xOffset mScreenOffsets[" + i + "]=" + mScreenOffsets[i]);
                }
            }
        }
    }

    /**
     * Returns half the missing pages, rounded down, but only when at least two are missing. So 3
     * pages give 1, 4 pages give 0 and 1 page gives 2.
     */
    private int calcLeftPerfectOffset(int PerfectCount, int pagesCount){
        int leftOffset=0;
        int diff = PerfectCount - pagesCount;
        if (diff > 1 )
            leftOffset = diff / 2;
        Log.i(TAG, "xOffset leftOffset="+leftOffset);
        return leftOffset;
    }


    @Override
    public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
    {
        Log.i(TAG,"offsetChange prev xOffset=" + xOffset);
        // For fewer than 5 pages, the launcher's offset is scaled by (count-1)/4 (the span of
        // count-1 steps of 0.25) and moved by the left shift. For example, with 3 pages an
        // incoming 0.5 becomes 0.5*0.5+0.25 = 0.5.
        if (mScreenCount < 5) {
            int PerfectCount = 5;
            int leftPerfectOffset = calcLeftPerfectOffset(PerfectCount, mScreenCount);
            float[] perfectXOffsets = new float[] {0.0f,.25f,.5f, .75f, 1.00f};
            float k = (mScreenCount - 1) / 4f;
            xOffset = xOffset * k  + perfectXOffsets[leftPerfectOffset];
        }

        Log.i(TAG,"offsetChange xOffset=" + xOffset);

        // While a snap scroll is running, the launcher offset is not applied, so it cannot jump
        // the easing animation. prevOffset and mOffsetY are still updated.
        if (!mInerciya) {
            setOffsetX(xOffset);
        }
        prevOffset = xOffset;
        mOffsetY = yOffset;
        // Recomputes green's shifted position in pixels, so scrolling can reveal or hide it and
        // fire its appearance.
        if (wallpaper != null) {
            float offsetX = getOffsetX();
            offsetX = offsetX * wallpaper.getMaxShiftX() * wallpaper.getLayers().get(0).getScrollScale();
            getGreenListener().checkOffset(getGreen(), -offsetX);
        }
    }

    /**
     * In blur mode it only draws, with no clearing, scroll easing or update. Otherwise it clears
     * to black, advances the stage and any snap scroll, updates and draws.
     */
    @Override
    public void render() {
        if (blur) {
            if (loadingWallpaper != null) loadingWallpaper.draw(mBatch, mPolygonBatch, getOffsetX(), mOffsetY);
            if (wallpaper != null) wallpaper.draw(mBatch, mPolygonBatch, getOffsetX(), mOffsetY);
            mBatch.setShader(null);
        } else {
            resizeBatch(Gdx.graphics.getWidth(),Gdx.graphics.getHeight());
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            stage.act(Gdx.graphics.getDeltaTime());
            if (mInerciya) {
                float delta = Gdx.graphics.getDeltaTime();
                curDelay += delta;
                if (curDelay >= maxDelay) {
                    curDelay = maxDelay;
                    mInerciya = false;
                }
                float status = curDelay / maxDelay;

                // logarithmic easing of the inertial scroll
                float s = 10;
                // status runs from 0 to 1, so kof = ln((0.5+10·status)/0.5)/ln(21) also runs from
                // 0 to 1. The curve is fast at first and slows near the target; at status 0.5, kof
                // is about 0.79.
                float kof = (ln(0.5f + status * s) - ln(0.5f)) / (ln(s + 0.5f) - ln(0.5f));

                // Example: a snap from 0.25 to 0.5 at status 0.5 gives 0.25 + 0.25*0.79 ≈ 0.4475.
                float curPos = mOffsetStart + (mOffsetTo - mOffsetStart) * kof;
                setOffsetX(curPos);
                // When the scroll has just ended, onInertiaStop runs at once if blurSize is at
                // most 0.1. Otherwise waitAnimation is set.
                if (!mInerciya) {
                    if (blurSize <= 0.1f) {
                        onInertiaStop();
                    } else {
                        waitAnimation = true;
                    }
                }
            }
            // The update step is capped at 1/30 s, so a 0.2 s frame gap advances animations by
            // only about 0.033 s.
            float delta = Math.min(Gdx.graphics.getDeltaTime(), 1f / 30f);
            if (delta > 0)
                update(delta);

            if (loadingWallpaper != null) loadingWallpaper.draw(mBatch, mPolygonBatch, getOffsetX(), mOffsetY);
            if (wallpaper != null) wallpaper.draw(mBatch, mPolygonBatch, getOffsetX(), mOffsetY);
            postDraw(mBatch, mOffsetX, mOffsetY);
            mBatch.setShader(null);

        }
    }


    /**
     * Creates the single green listener lazily, under the renderer's lock, so concurrent first
     * calls cannot create two listeners.
     */
    private AmNyamListener getGreenListener() {
        synchronized (this) {
            if (greenListener == null) {
                greenListener = new AmNyamListener(new AppearenceListener() {
                    @Override
                    public void onAppeared() {
                        // Setting the count to maxAnimCount makes the completion of
                        // green_appear_anim push it to 6. That resets the count and picks hungry
                        // or look, after which green follows the same cycle as blue.
                        if (getGreen() != null) {
                            greenAnimCount = maxAnimCount; // чтобы сразу появилась анимация
                            getGreen().getCharacter().getAnimationState().clearTracks();
                            AnimationState.AnimationStateAdapter listener = new AnimationState.AnimationStateAdapter() {
                                @Override
                                public void complete (AnimationState.TrackEntry entry) {
                                    getGreen().getCharacter().getAnimationState().clearTracks();
                                    greenAnimCount++;
                                    if (greenAnimCount >= maxAnimCount) {
                                        greenAnimCount = 0;
                                        boolean result = new Random().nextBoolean();
                                        if (result) {
                                            getGreen().getCharacter().startAnimation("green_hungry_anim", false);
                                        } else {
                                            getGreen().getCharacter().startAnimation("green_look_anim", false);
                                        }
                                    } else {
                                        getGreen().getCharacter().startAnimation("green_idle_anim", false);
                                    }
                                }
                            };
                            getGreen().getCharacter().getAnimationState().clearListeners();
                            getGreen().getCharacter().getAnimationState().addListener(listener);
                            getGreen().getCharacter().startAnimation("green_appear_anim", false);
                        }
                    }
                });
            }
        }
        return greenListener;
    }

    /**
     * Fetches the character by name on first use and caches it. It returns null while no wallpaper
     * is loaded.
     */
    private WallpaperCharacter getGreen() {
        if (wallpaper == null)
            return null;
        if (green == null) {
            green = wallpaper.getCharacter("green");
            green.setAllowOutOfScreenOffset(true);
        }
        return green;
    }

    private WallpaperCharacter getBlue() {
        if (wallpaper == null)
            return null;
        if (blue == null) {
            blue = wallpaper.getCharacter("blue");
            blue.setAllowOutOfScreenOffset(true);
        }
        return blue;
    }

    private WallpaperCharacter getBrown() {
        if (wallpaper == null)
            return null;
        if (brown == null) {
            brown = wallpaper.getCharacter("brown");
            brown.setAllowOutOfScreenOffset(true);
        }
        return brown;
    }

    /**
     * Tracks whether a character is on screen and calls onAppeared only on a hidden-to-visible
     * transition. waitAppearence starts true, so the first visible check fires as well.
     */
    private class AmNyamListener {
        private boolean isAppeared = false;
        private boolean waitAppearence = true;
        private AppearenceListener listener;

        public AmNyamListener(AppearenceListener listener) {
            this.listener = listener;
        }

        public void checkOffset(WallpaperCharacter amNyam, float offset) {
            if (amNyam != null) {
                float calc = amNyam.getPosX() + offset;
                Log.i(TAG, "calc=" + calc + " posx=" + amNyam.getPosX() + " offset=" + offset);
                // The character counts as hidden when its shifted x is below its own width or
                // beyond the screen width plus its width.
                if (calc < amNyam.getCharacter().getWidth() || calc > Gdx.graphics.getWidth() + amNyam.getCharacter().getWidth()) {
                    waitAppearence = true;
                    isAppeared = false;
                    Log.i(TAG, "wait=" + waitAppearence + " isAppeared=" + isAppeared);
                } else {
                    if (waitAppearence) {
                        waitAppearence = false;
                        isAppeared = true;
                        Log.i(TAG, "wait=" + waitAppearence + " isAppeared=" + isAppeared);
                        if (listener != null) {
                            listener.onAppeared();
                        }
                    }
                }
            }
        }

        /**
         * Replays the appearance callback only while the character is marked visible.
         * startAnimation calls it in landscape.
         */
        public void reInitAnimation() {
            if (isAppeared && listener != null) {
                listener.onAppeared();
            }
        }

    }

    private interface AppearenceListener {
        void onAppeared();
    }
}
