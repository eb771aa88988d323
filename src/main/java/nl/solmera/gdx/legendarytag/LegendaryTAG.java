/*
 * Runs a libGDX game in which cows walk out of a stall onto a field while meteors land at random
 * spots, and the player drags cows out of the way. The game is over once a meteor lands on a cow.
 * create loads every asset and must run before any Meteor or Unit is built, because both read the
 * static screen size and Meteor needs its shared animation. render advances a clock, spawns units
 * on a schedule, draws the scene back to front and resolves impacts. The touch callbacks pass
 * input on to the cows.
 */
package nl.solmera.gdx.legendarytag;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.HashSet;

public class LegendaryTAG implements ApplicationListener, InputProcessor
{
	private OrthographicCamera camera;
	private SpriteBatch batch;
	private BitmapFont font;

	private Texture cowTexture;
	private Texture grassTexture;
	private Sprite grassSprite;
	private Texture stallFrontTexture;
	private Texture stallBackTexture;
	private Sprite stallFrontSprite;
	private Sprite stallBackSprite;
	private TextureAtlas meteorTextureAtlas;

	ArrayList<Meteor> meteors;
	ArrayList<Unit> cows;

	private boolean gameover = false;
	private float gameTime = 0.0f;
	/**
	 * Number of spawn waves so far, capped at 10. Each wave adds one meteor and, before game over,
	 * one cow.
	 */
	private int activeUnits = 0;


	/**
	 * These are set in create and read by Meteor and Unit for placement and clamping, so they hold
	 * 0 until then.
	 */
	public static int SCR_W;	// device screen width
	public static int SCR_H;	// device screen height

	@Override
	public void create()
	{
		// Get device screen resolution
		SCR_W = Gdx.graphics.getWidth();
		SCR_H = Gdx.graphics.getHeight();


		camera = new OrthographicCamera(SCR_W, SCR_H);
		// Gives a y-up view with its origin at the bottom-left, one unit per window pixel. Unit
		// flips touch Y to match it.
		camera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

		this.meteorTextureAtlas = new TextureAtlas("data/meteors.atlas");
		Array<TextureRegion> meteorFrames = new Array<TextureRegion>(true, 16);
		for (int i = 0; i < 16; i++)
		{
			meteorFrames.add(meteorTextureAtlas.findRegion(Integer.toString(i)));
		}

		// play mode LOOP
		Meteor.animation = new Animation<TextureRegion>(0.1f, meteorFrames, Animation.PlayMode.LOOP);

		batch = new SpriteBatch();
		font = new BitmapFont(Gdx.files.internal("data/arial-15.fnt"));

		cowTexture = new Texture(Gdx.files.internal("data/cow_ogl_small.png"));
		cowTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		grassTexture = new Texture(Gdx.files.internal("data/grass3.png"));
		grassTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);

		grassSprite = new Sprite(grassTexture);

		stallFrontTexture = new Texture(Gdx.files.internal("data/stall_modified_front.png"));
		stallBackTexture  = new Texture(Gdx.files.internal("data/stall_modified_back.png"));
		stallFrontTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		stallBackTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);

		stallFrontSprite = new Sprite(stallFrontTexture, 512, 298);
		// The 512-wide stall sits at x -348, so only its right 164 pixels show, centred
		// vertically. The x 180 boundary used elsewhere lies just past that edge.
		stallFrontSprite.setPosition(-348, (SCR_H-stallFrontSprite.getHeight())/2.0f);
		// Copies size and position from the front sprite and only swaps the texture, so cows drawn
		// between the two appear inside the stall.
		stallBackSprite = new Sprite(stallFrontSprite);
		stallBackSprite.setTexture(stallBackTexture);

		Gdx.input.setInputProcessor(this);

		meteors = new ArrayList<Meteor>();
		cows = new ArrayList<Unit>();

	}

	@Override
	public void dispose()
	{
		batch.dispose();
		cowTexture.dispose();
		grassTexture.dispose();
		stallFrontTexture.dispose();
		stallBackTexture.dispose();
		meteorTextureAtlas.dispose();
		font.dispose();
	}

	@Override
	public void render()
	{
		gameTime += Gdx.graphics.getDeltaTime();

		// floor(gameTime/30 + 1) is the number of waves due: 1 on the first frame, 2 from 30 s,
		// and so on.
		if (Math.floor(gameTime/30.0 + 1) > activeUnits && activeUnits < 10) {
			meteors.add(new Meteor(getMeteorDelay()));
			// After game over, meteors keep being added but no more cows arrive.
			if (!gameover)
			{
				cows.add(new Unit(cowTexture));
			}
			activeUnits++;
			System.out.println(activeUnits);
		}

		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		batch.setProjectionMatrix(camera.combined);

		batch.begin();
		grassSprite.draw(batch);
		stallBackSprite.draw(batch);
		for (Unit cow : cows) { cow.draw(batch); }
		stallFrontSprite.draw(batch);

		// Landed meteors and hit cows are collected first and removed after the loops, because
		// removing from a list inside its for-each loop throws ConcurrentModificationException.
		ArrayList<Meteor> landedMeteors = new ArrayList<Meteor>();
		HashSet<Unit> hitCows = new HashSet<Unit>();
		for (Meteor meteor : meteors)
		{
			meteor.draw(batch);
			if (meteor.hasHit())
			{
				landedMeteors.add(meteor);
			}
		}
		for (Meteor meteor : landedMeteors) {
			meteors.remove(meteor);
			for (Unit cow : cows) {
				// Any overlap kills the cow. The HashSet lists a cow hit by two meteors only once.
				if (Intersector.intersectRectangles(cow.getCowArea(), meteor.getImpactArea(), new Rectangle())) {
					gameover = true;
					hitCows.add(cow);
				}
			}
			// Each landed meteor is replaced at once, so the number of live meteors stays equal to
			// activeUnits.
			meteors.add(new Meteor(getMeteorDelay()));
		}

		for (Unit cow : hitCows) {
			cows.remove(cow);
		}

		if (gameover) {
			font.draw(batch, "A cow got killed :(\nBut you did a good job!", SCR_W/2, SCR_H/2);
		}

		batch.end();
	}

	@Override
	public void resize(int width, int height)
	{
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public boolean keyDown(int keycode)
	{
		return false;
	}

	@Override
	public boolean keyUp(int keycode)
	{
		return false;
	}

	@Override
	public boolean keyTyped(char character)
	{
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button)
	{
		// Only the first cow that claims the touch takes it. Returning true consumes the event
		// even when no cow matched.
		for (Unit cow : cows)
		{
			if (cow.touchDown(screenX, screenY, pointer))
				break;
		}
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button)
	{
		for (Unit cow : cows)
		{
			if (cow.touchUp(screenX, screenY, pointer))
				break;
		}
		return true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer)
	{
		for (Unit cow : cows)
		{
			if (cow.touchDragged(screenX, screenY, pointer))
				break;
		}
		return true;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY)
	{
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY)
	{
		return false;
	}

	/**
	 * The mean delay eases from 10 s at start to 5 s at 50 s along a cubic curve, plus up to ±1 s
	 * of jitter. For example, at 25 s dt is 0.125, the mean is 9.375 and the result lies in
	 * [8.375, 10.375).
	 */
	public float getMeteorDelay() {
		float dt = (float)Math.min(gameTime/50.0, 1.0);
		dt *= dt*dt;
		float result = (float)(dt*5.0 + (1-dt)*10.0);
		return (float)(result + (Math.random()*2.0) - 1);
	}
}
