/*
 * A draggable cow that walks out of the stall, then to a random field spot where it stops, moving
 * a little on each draw. Its state goes from Entering to Walking to Eating. A touch switches it to
 * Hanging and a release to Eating, after which it no longer moves on its own. LegendaryTAG drives
 * it with draws and touch events and reads its bounding box for collisions.
 */
package nl.solmera.gdx.legendarytag;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

public class Unit {

	enum UnitState {
		Entering, Walking, Hanging, Eating
	}

	private final int PTR_NO_LOCK = -1;
	private final float COW_PPS_FAST = 100;
	private final float COW_PPS_SLOW = 20;

	public static final int COW_W = 85;
	public static final int COW_H = 63;

	private Sprite sprite;
	/**
	 * Id of the pointer holding this cow, or -1. Only one pointer can hold a cow at a time.
	 */
	private int locked = PTR_NO_LOCK;
	/**
	 * Point inside the sprite that setPosition aligns to the given coordinates: the centre at
	 * first, then the grab point.
	 */
	private Vector2 offset;
	private UnitState state;
	private Vector2 target;

	public Unit(Texture texture) {

		sprite = new Sprite(texture, COW_W, COW_H);

		offset = new Vector2(sprite.getWidth() / 2.0f, sprite.getHeight() / 2.0f);
		sprite.setPosition(-30, (LegendaryTAG.SCR_H - 298) / 2 + 38);

		target = new Vector2(180, (LegendaryTAG.SCR_H - 298) / 2 + 38);
		state = UnitState.Entering;

	}


	public Rectangle getCowArea() {
		return sprite.getBoundingRectangle();
	}

	public void draw(Batch batch) {

		// Outside Entering, the cow is clamped to x ≥ 180 and to the screen. This also pulls back
		// a cow dragged past an edge before it is drawn.
		if (state != UnitState.Entering) {
			if (sprite.getX() < 180) {
				sprite.setX(180);
			}

			if (sprite.getX() + sprite.getWidth() > LegendaryTAG.SCR_W) {
				sprite.setX(LegendaryTAG.SCR_W - sprite.getWidth());
			}

			if (sprite.getY() < 0) {
				sprite.setY(0);
			}

			if (sprite.getY() + sprite.getHeight() > LegendaryTAG.SCR_H) {
				sprite.setY(LegendaryTAG.SCR_H - sprite.getHeight());
			}
		}


		// Get horizontal and vertical difference
		float dx = target.x - sprite.getX();
		float dy = target.y - sprite.getY();

		// Calculate angle
		double alpha = Math.atan2(dy, dx);

		// get frame time delta
		float dt = Gdx.graphics.getDeltaTime();

		// calculate normalized vector components
		float vx = (float) Math.cos(alpha);
		float vy = (float) Math.sin(alpha);

		if (state == UnitState.Entering) {
			// Arrival means a squared distance under 20, about 4.5 pixels. Entering at 100 px/s
			// from x -30 to 180 takes about 2.1 s.
			if (Math.pow(dx, 2) + Math.pow(dy, 2) < 20) {
				state = UnitState.Walking;
				target = new Vector2((float) ((Math.random() * (LegendaryTAG.SCR_W - sprite.getWidth() - 180)) + 180), (float) (Math.random() * (LegendaryTAG.SCR_H - sprite.getHeight())));
			} else {
				sprite.translate(vx * COW_PPS_FAST * dt, vy * COW_PPS_FAST * dt);
			}
		} else if (state == UnitState.Walking) {
			if (Math.pow(dx, 2) + Math.pow(dy, 2) < 20) {
				state = UnitState.Eating;
			} else {
				sprite.translate(vx * COW_PPS_SLOW * dt, vy * COW_PPS_SLOW * dt);
			}
		}

		sprite.draw(batch);
	}

	public void setPosition(float x, float y) {
		sprite.setPosition(x - offset.x, y - offset.y);
	}

	public boolean touchDown(int screenX, int screenY, int pointer) {
		// Screen Y grows downward while the camera's Y grows upward, so it is flipped against
		// SCR_H.
		int transformedY = LegendaryTAG.SCR_H - screenY;
		if (locked == PTR_NO_LOCK && state != UnitState.Entering && sprite.getBoundingRectangle().contains(screenX, transformedY)) {
			locked = pointer;
			// Storing the grab offset makes the next setPosition leave the sprite in place, so the
			// cow doesn't jump under the finger.
			offset.set(screenX - sprite.getX(), transformedY - sprite.getY());
			setPosition(screenX, transformedY);
			state = UnitState.Hanging;
			return true;
		}
		return false;
	}

	public boolean touchUp(int screenX, int screenY, int pointer) {
		int transformedY = LegendaryTAG.SCR_H - screenY;
		// Only the pointer that grabbed this cow can drop it, and the cow then stays where it was
		// dropped.
		if (locked != PTR_NO_LOCK && locked == pointer) {
			setPosition(screenX, transformedY);
			locked = PTR_NO_LOCK;
			state = UnitState.Eating;
			return true;
		}

		return false;
	}

	public boolean touchDragged(int screenX, int screenY, int pointer) {
		int transformedY = LegendaryTAG.SCR_H - screenY;
		if (locked != PTR_NO_LOCK && locked == pointer) {
			setPosition(screenX, transformedY);
			return true;
		}
		return false;
	}
}
