/*
 * Lays out the nine pattern nodes in a 3x3 grid and turns the finger's path over them into a node
 * list and a trail of lines. On release, the list joined with commas (for example "0,1,2,5") is
 * compared with the saved pattern. During setup a first drawing is stored as newPattern and a
 * second, equal one is saved. Results go through lockScreen.onPatternResult, which reaches every
 * component and then the host. The protected hooks and getPatternButton let a theme change how
 * nodes and lines look and react.
 */
package com.talbevio.lockscreen.component;

import android.content.Context;
import android.text.TextUtils;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.talbevio.graphics.components.Button;
import com.talbevio.graphics.components.Line;
import com.talbevio.graphics.components.Widget;
import com.talbevio.lockscreen.LockScreenAdapterPattern;
import com.talbevio.lockscreen.LockScreenCash;
import com.talbevio.settings.Settings;

import java.util.ArrayList;

/**
 * The 3x3 pattern: nodes 0..8 row by row from the top left, joined by lines as the finger passes
 * them. Released, the pattern unlocks when it is the saved one. While Settings.isNeedNewPattern, a
 * pattern of MIN_NODES or more is asked for again and saved when repeated the same.
 */
public class LockScreenPatternModule extends LockScreenComponent {
	/**
	 * Checked only on the first drawing during setup; the repeat must equal that drawing, so it
	 * cannot be shorter.
	 */
	public static final int MIN_NODES = 4;

	public static class PatternLine {
		/**
		 * Index of the node a line starts from; its far end is the next node once it is reached,
		 * or the finger until then.
		 */
		public final int from;
		public final Line line;

		PatternLine(int from, Line line) {
			this.from = from;
			this.line = line;
		}
	}

	protected Button[] patternButtons = new Button[9];
	protected ArrayList<Integer> patternList = new ArrayList<>();
	protected ArrayList<PatternLine> lines = new ArrayList<>();
	/**
	 * The loose line from the last node reached to the finger; null when no node is selected.
	 */
	protected PatternLine currentLine;
	private Texture lineTexture;
	/**
	 * The first drawing during setup, waiting for its repeat; null otherwise.
	 */
	private String newPattern;
	/**
	 * True only between a touch down on pointer 0 inside the rect and its touch up, so drags that
	 * start elsewhere are ignored.
	 */
	private boolean tracking;

	public LockScreenPatternModule(Context context) {
		super(context);
	}

	@Override
	public void init() {
		lineTexture = LockScreenCash.getTexture("lockscreen/lock_line.png");
		for (int i = 0; i < patternButtons.length; i++) {
			patternButtons[i] = getPatternButton(i, "lockscreen/lock_point.png", "lockscreen/lock_point_pressed.png");
			patternButtons[i].setAlignH(Widget.AlignHorizontal.Middle);
			patternButtons[i].setAlignV(Widget.AlignVertical.Center);
		}
	}

	protected Button getPatternButton(int buttonIndex, String normalTexture, String pressedTexture) {
		// TURNON_ONLY nodes stay pressed once reached; unSelectAllButton sets them back to IDLE.
		return new Button(LockScreenCash.getTexture(normalTexture), LockScreenCash.getTexture(pressedTexture), Button.ButtonMode.TURNON_ONLY);
	}

	@Override
	protected void updateComponent() {
		if (!needUpdate)
			return;
		needUpdate = false;
		// The cell is a third of the rect's smaller side, so the grid stays square. Node i sits at
		// column i%3 and row i/3, with row 0 at the top since y is up. Node 5 is at centerX +
		// cell, centerY; node 6 is at centerX - cell, centerY - cell. Each node is scaled to 80%
		// of a cell.
		float cell = Math.min(currentRect.width(), currentRect.height()) / 3;
		for (int i = 0; i < patternButtons.length; i++) {
			patternButtons[i].setScaleToWidth(cell * 0.8f);
			patternButtons[i].setX(currentRect.centerX() + (i % 3 - 1) * cell);
			patternButtons[i].setY(currentRect.centerY() + (1 - i / 3) * cell);
		}
	}

	@Override
	public void update(float delta) {
		super.update(delta);
		for (Button b : patternButtons)
			b.update(delta);
	}

	@Override
	public void render(SpriteBatch batch) {
		for (PatternLine l : lines)
			l.line.render(batch);
		if (currentLine != null)
			currentLine.line.render(batch);
		for (Button b : patternButtons)
			b.render(batch);
	}

	@Override
	public boolean touchDown(float x, float y, int pointer) {
		if (pointer != 0 || !currentRect.contains(x, y))
			return false;
		tracking = true;
		// A touch that lands on a node starts the pattern with that node.
		selectAt(x, y);
		return true;
	}

	@Override
	public boolean touchMove(float x, float y, int pointer) {
		if (!tracking || pointer != 0)
			return false;
		selectAt(x, y);
		if (currentLine != null) {
			Button from = patternButtons[currentLine.from];
			// The loose line is redrawn from its start node to the finger on each move.
			currentLine.line.setPos1(from.getRealX(), from.getRealY());
			currentLine.line.setPos2(x, y);
			normalizeLine(currentLine.line, false);
		}
		return true;
	}

	@Override
	public boolean touchUp(float x, float y, int pointer) {
		if (!tracking || pointer != 0)
			return false;
		tracking = false;
		currentLine = null;
		// A release with no node selected reports nothing.
		if (patternList.isEmpty())
			return true;
		String pattern = TextUtils.join(",", patternList);
		Context app = context.getApplicationContext();
		if (!Settings.isNeedNewPattern(app)) {
			if (pattern.equals(Settings.getPattern(app)))
				onSuccessPattern();
			else
				fail(LockScreenAdapterPattern.RESULT_FAIL);
		} else if (newPattern != null) {
			if (newPattern.equals(pattern)) {
				// A repeat equal to the first drawing is saved, then reported as saved and as
				// success; on success LockScreenActivity finishes.
				Settings.setPattern(app, pattern);
				newPattern = null;
				lockScreen.onPatternResult(LockScreenAdapterPattern.RESULT_SAVED);
				onSuccessPattern();
			} else {
				// On a mismatch the first drawing is forgotten, so setup starts over with a new
				// first drawing.
				newPattern = null;
				fail(LockScreenAdapterPattern.RESULT_MISMATCH);
			}
		} else if (patternList.size() < MIN_NODES) {
			fail(LockScreenAdapterPattern.RESULT_SHORT);
		} else {
			newPattern = pattern;
			lockScreen.onPatternResult(LockScreenAdapterPattern.RESULT_REPEAT);
			onRepeatPattern();
			// A first drawing long enough is kept, and the grid is cleared for the repeat.
			clearAfterSelect();
		}
		return true;
	}

	private void fail(int result) {
		// Every failure is reported, passed to the hook and then cleared, in that order, so a hook
		// can still read the entered pattern.
		lockScreen.onPatternResult(result);
		onFailPattern();
		clearAfterSelect();
	}

	private void selectAt(float x, float y) {
		for (int i = 0; i < patternButtons.length; i++) {
			// A node already in the pattern is skipped, so each node appears at most once; a node
			// is added when the touch point hits it.
			if (patternList.contains(i) || !patternButtons[i].touchDown(x, y))
				continue;
			Button b = patternButtons[i];
			// Reaching a new node fixes the loose line between its start node and this node and
			// adds it to the finished lines. A zero-length loose line then starts at the new node,
			// 12% of the node's width thick.
			if (currentLine != null) {
				Button from = patternButtons[currentLine.from];
				currentLine.line.setPos1(from.getRealX(), from.getRealY());
				currentLine.line.setPos2(b.getRealX(), b.getRealY());
				normalizeLine(currentLine.line, true);
				lines.add(currentLine);
			}
			patternList.add(i);
			currentLine = new PatternLine(i, new Line(lineTexture, b.getWidth() * 0.12f, b.getRealX(), b.getRealY(), b.getRealX(), b.getRealY()));
		}
	}

	/** Fits a line to the nodes it joins; a line still being dragged is attached at its start only. */
	protected void normalizeLine(Line line, boolean attachedToPoints) {
	}

	protected void onSuccessPattern() {
		lockScreen.onPatternResult(LockScreenAdapterPattern.RESULT_SUCCESS);
	}

	protected void onFailPattern() {
	}

	protected void onRepeatPattern() {
	}

	/** Clears the entered pattern after a repeat or a failure. */
	protected void clearAfterSelect() {
		// The buttons are reset along with the list and lines, so the next drawing starts from an
		// empty, unpressed grid.
		unSelectAllButton();
		patternList.clear();
		lines.clear();
		currentLine = null;
	}

	protected void unSelectAllButton() {
		for (Button b : patternButtons)
			b.setState(Button.ButtonState.IDLE);
	}
}
