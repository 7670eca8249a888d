/*
 * Wraps a Spine skeleton as a widget. The constructor loads the atlas and skeleton data. update
 * advances the animation state by elapsed time. render applies that state, then places, scales,
 * tints and draws the skeleton. Animations run on track 0 through startAnimation or the exposed
 * AnimationState.
 */
package com.talbevio.graphics.components;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

/**
 * A Spine skeleton read from the assets <skeletonBase>.atlas and <skeletonBase>.json. Its box is the
 * skeleton's width and height, with the root bone at the bottom middle; it is scaled to the given width.
 */
public class Character extends Widget {
	private static final SkeletonRenderer<SpriteBatch> renderer = new SkeletonRenderer<>();
	protected final Skeleton skeleton;
	protected final AnimationState state;

	public Character(String skeletonBase, float width) {
		TextureAtlas atlas = new TextureAtlas(Gdx.files.internal(skeletonBase + ".atlas"));
		SkeletonData data = new SkeletonJson(atlas).readSkeletonData(Gdx.files.internal(skeletonBase + ".json"));
		skeleton = new Skeleton(data);
		state = new AnimationState(new AnimationStateData(data));
		// The base size comes from the skeleton data, so setScaleToWidth computes width over it;
		// e.g. data width 200 and a given width of 100 give scale 0.5.
		this.width = data.getWidth();
		this.height = data.getHeight();
		setScaleToWidth(width);
	}

	public AnimationState getAnimationState() {
		return state;
	}

	public void startAnimation(String name, boolean loop) {
		// Track 0 is replaced with the named animation.
		state.setAnimation(0, name, loop);
	}

	@Override
	public void update(float delta) {
		state.update(delta);
	}

	@Override
	public void render(SpriteBatch batch) {
		if (!visible)
			return;
		state.apply(skeleton);
		// The widget scale goes on the root bone, so the whole skeleton scales about it.
		skeleton.getRootBone().setScale(scaleX, scaleY);
		// The root sits at the box's bottom middle: the left edge plus half the scaled width.
		skeleton.setPosition(getDrawX() + getWidth() / 2, getDrawY());
		skeleton.getColor().a = alpha;
		skeleton.updateWorldTransform();
		renderer.draw(batch, skeleton);
	}
}
