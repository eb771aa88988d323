/*
 * Runs the game without a window: a class-level setup installs mock graphics, input and GL with
 * real LWJGL file access, each test builds a fresh game, and step() advances it by calling
 * render() a number of times derived from FRAME. Helpers turn a cow's world rectangle into the
 * screen coordinates the touch handlers take, flipping y against SCR_H. The tests then check herd
 * growth, meteor timing and replacement, the grab and drop rules, field bounds, strikes, and the
 * meteor's impact rectangle against its drawn quad.
 */
package nl.solmera.gdx.legendarytag;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl.LwjglFiles;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.GdxNativesLoader;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.stubbing.Answer;

import java.nio.IntBuffer;

/**
 * Drives LegendaryTAG as the LWJGL loop does: create(), then render() frame by frame, with input
 * in screen coordinates (y downward). Graphics, input and GL are mocks, so no display is needed.
 */
public class LegendaryTAGTest
{
	/**
	 * Matches the stubbed delta time, so step(1) is exactly 60 renders of FRAME each.
	 */
	private static final float FRAME = 1 / 60f;

	private LegendaryTAG game;

	@BeforeClass
	public static void setUpGdx()
	{
		// Real textures are decoded from files in these tests, which needs the native libraries
		// loaded.
		GdxNativesLoader.load();
		Gdx.files = new LwjglFiles();
		Gdx.app = mock(Application.class);
		Gdx.input = mock(Input.class);
		// stubOnly records no calls, which keeps thousands of render() calls cheap, but it also
		// means verify cannot be used on this mock.
		Gdx.graphics = mock(Graphics.class, withSettings().stubOnly());
		when(Gdx.graphics.getWidth()).thenReturn(640);
		when(Gdx.graphics.getHeight()).thenReturn(480);
		when(Gdx.graphics.getDeltaTime()).thenReturn(FRAME);
		// SpriteBatch's shader is taken only when the GL creates it and reports it compiled and linked.
		Answer<Void> status = invocation -> {
			// For glGetShaderiv and glGetProgramiv, argument 1 is the queried parameter and
			// argument 2 the buffer the result is written to; any other parameter reads back 0.
			int pname = invocation.getArgument(1);
			boolean ok = pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS;
			invocation.<IntBuffer>getArgument(2).put(0, ok ? 1 : 0);
			return null;
		};
		GL20 gl = mock(GL20.class, withSettings().stubOnly());
		when(gl.glCreateShader(anyInt())).thenReturn(1);
		when(gl.glCreateProgram()).thenReturn(1);
		doAnswer(status).when(gl).glGetShaderiv(anyInt(), anyInt(), any(IntBuffer.class));
		doAnswer(status).when(gl).glGetProgramiv(anyInt(), anyInt(), any(IntBuffer.class));
		Gdx.gl = gl;
		Gdx.gl20 = gl;
	}

	@Before
	public void createGame()
	{
		// The Gdx statics are shared by every test, but each game is a new object, so verifying
		// setInputProcessor(game) with the default of one call still holds.
		game = new LegendaryTAG();
		game.create();
	}

	private void step(float seconds)
	{
		// For example, step(1.2f) renders 72 frames and step(0.5f) renders 30.
		for (int i = 0; i < Math.round(seconds / FRAME); i++)
		{
			game.render();
		}
	}

	private void stepUntilOutOfStall()
	{
		// 180 frames, past the roughly 2.2 s the first cow needs to reach x 180 at the stall exit.
		step(3);
	}

	private static float centreX(Unit cow)
	{
		return cow.getCowArea().x + Unit.COW_W / 2f;
	}

	/** World centre y as a screen y, which grows downward. */
	private static int screenCentreY(Unit cow)
	{
		// For example, a world centre y of 380 gives screen y 100; the cast truncates toward zero.
		return (int) (LegendaryTAG.SCR_H - (cow.getCowArea().y + Unit.COW_H / 2f));
	}

	private static void assertAt(Rectangle expected, Unit cow)
	{
		assertEquals(expected.x, cow.getCowArea().x, 0.01f);
		assertEquals(expected.y, cow.getCowArea().y, 0.01f);
	}

	@Test
	public void startLoadsArtAndOpensFirstSlot()
	{
		assertEquals(640, LegendaryTAG.SCR_W);
		assertEquals(480, LegendaryTAG.SCR_H);
		assertEquals("sixteen frames of 0.1 s", 1.6f, Meteor.animation.getAnimationDuration(), 1e-4f);
		verify(Gdx.input).setInputProcessor(game);

		// Slots open on the first render, not in create().
		game.render();
		assertEquals(1, game.cows.size());
		assertEquals(1, game.meteors.size());
	}

	@Test
	public void herdArrivesOneSlotPerThirtySecondsUpToTen()
	{
		game.render();
		Unit first = game.cows.get(0);
		step(1);
		assertTrue("leaves the stall", first.getCowArea().x > 30 && first.getCowArea().x < 180);
		step(1.2f);
		Rectangle exit = new Rectangle(first.getCowArea());
		assertEquals(180, exit.x, 8);

		// Meteors that never land, so no cow is struck while the herd grows.
		for (int second = 3; second < 330; second++)
		{
			// Every second, every meteor is swapped for one whose delay is Float.MAX_VALUE, so
			// none ever lands.
			game.meteors.replaceAll(meteor -> new Meteor(Float.MAX_VALUE));
			step(1);
			// For example, second 45 gives 45 / 30 + 1 = 2, and from second 270 on the count stays
			// at 10; counts are checked only at 15 s into each slot, away from the slot
			// boundaries.
			int slots = Math.min(second / 30 + 1, 10);
			if (second % 30 == 15)
			{
				assertEquals("at " + second + " s", slots, game.cows.size());
				assertEquals("at " + second + " s", slots, game.meteors.size());
			}
		}

		Rectangle grazing = new Rectangle(first.getCowArea());
		assertNotEquals("walked into the field", exit, grazing);
		step(2);
		assertEquals("stays to graze", grazing, first.getCowArea());
	}

	@Test
	public void meteorLandsAfterItsDelayAndIsReplaced()
	{
		game.render();
		Meteor first = game.meteors.get(0);
		float seconds = 0;
		// Each frame, before the meteor lands, the list still holds exactly one meteor, so the
		// replacement arrives in the same frame that removes the first one.
		while (game.meteors.contains(first))
		{
			assertFalse(first.hasHit());
			game.render();
			seconds += FRAME;
			assertEquals(1, game.meteors.size());
		}
		assertTrue(first.hasHit());
		// The delay is 10 s with up to 1 s of jitter, and the extra 0.05 s allows for frame
		// rounding.
		assertEquals(10, seconds, 1.05f);
	}

	@Test
	public void meteorDelayEasesFromTenToFiveSecondsWithJitter()
	{
		// Pairs of play time and central delay; the steps taken are 0, 25 and 35 seconds, and 2000
		// samples push the minimum and maximum close to centre minus 1 and centre plus 1.
		float[][] expected = { { 0, 10 }, { 25, 9.375f }, { 60, 5 } };
		float played = 0;
		for (float[] point : expected)
		{
			step(point[0] - played);
			played = point[0];
			float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
			for (int i = 0; i < 2000; i++)
			{
				float delay = game.getMeteorDelay();
				min = Math.min(min, delay);
				max = Math.max(max, delay);
			}
			assertEquals("at " + played + " s", point[1] - 1, min, 0.05f);
			assertEquals("at " + played + " s", point[1] + 1, max, 0.05f);
		}
	}

	@Test
	public void dragMovesACowAndDropLeavesItThere()
	{
		stepUntilOutOfStall();
		Unit cow = game.cows.get(0);

		game.touchDown((int) centreX(cow), screenCentreY(cow), 0, Input.Buttons.LEFT);
		game.touchDragged(400, 100, 0);
		game.render();
		assertEquals(400, centreX(cow), 1);
		assertEquals(100, screenCentreY(cow), 1);

		// The cow ends up where the pointer is released, not at the last drag point, and it does
		// not walk off during the following second.
		game.touchUp(420, 120, 0, Input.Buttons.LEFT);
		step(1);
		assertEquals(420, centreX(cow), 1);
		assertEquals(120, screenCentreY(cow), 1);
	}

	@Test
	public void grabNeedsAFreeCowOutOfTheStallUnderTheSamePointer()
	{
		// Loaded through LwjglFiles from the internal path, and disposed at the end of the test.
		Texture cowTexture = new Texture(Gdx.files.internal("data/cow_ogl_small.png"));
		game.render();
		// Added straight to the herd, bypassing the slot timer, so both cows enter almost
		// together.
		game.cows.add(new Unit(cowTexture));
		Unit first = game.cows.get(0), second = game.cows.get(1);

		// Still entering: not grabbed.
		step(0.5f);
		game.touchDown((int) centreX(first), screenCentreY(first), 0, Input.Buttons.LEFT);
		game.touchDragged(500, 100, 0);
		// Fails if the centre lands within 50 of 500, which shows a cow still entering ignores the
		// drag.
		assertNotEquals(500, centreX(first), 50);
		game.touchUp(500, 100, 0, Input.Buttons.LEFT);

		// Both cows have just left the stall, one frame apart, on top of each other.
		step(1.8f);
		Rectangle under = new Rectangle(first.getCowArea());
		int x = (int) centreX(first), y = screenCentreY(first);

		// Each press grabs one free cow, and each held cow follows only its own pointer.
		game.touchDown(x, y, 0, Input.Buttons.LEFT);
		// Pointer 0 already holds one cow, so this press takes the other cow under the same point.
		game.touchDown(x, y, 1, Input.Buttons.LEFT);
		game.touchDragged(500, 100, 1);
		game.touchUp(500, 100, 1, Input.Buttons.LEFT);
		assertAt(under, first);
		assertEquals("grabbed off its centre", 500, centreX(second), 10);
		game.touchDragged(400, 300, 0);
		game.touchUp(400, 300, 0, Input.Buttons.LEFT);
		assertEquals(400, centreX(first), 1);

		// A press on empty grass then grabs neither.
		Rectangle dropped = new Rectangle(first.getCowArea());
		Rectangle secondDropped = new Rectangle(second.getCowArea());
		// Screen (600, 20) is world y 460 near the top right, where no cow stands.
		game.touchDown(600, 20, 0, Input.Buttons.LEFT);
		game.touchDragged(500, 300, 0);
		assertAt(dropped, first);
		assertAt(secondDropped, second);
		cowTexture.dispose();
	}

	@Test
	public void cowOutOfTheStallIsKeptInsideTheField()
	{
		stepUntilOutOfStall();
		Unit cow = game.cows.get(0);

		game.touchDown((int) centreX(cow), screenCentreY(cow), 0, Input.Buttons.LEFT);
		// Screen y -50 is above the field, so the cow is clamped to the top edge, and x 10 is
		// clamped to 180, the field's left edge past the stall.
		game.touchUp(10, -50, 0, Input.Buttons.LEFT);
		game.render();
		assertEquals(180, cow.getCowArea().x, 0);
		assertEquals(480 - Unit.COW_H, cow.getCowArea().y, 0);

		game.touchDown((int) centreX(cow), screenCentreY(cow), 0, Input.Buttons.LEFT);
		// This drop is past the right and bottom edges, so the cow is clamped to the lower-right
		// corner.
		game.touchUp(700, 600, 0, Input.Buttons.LEFT);
		game.render();
		assertEquals(640 - Unit.COW_W, cow.getCowArea().x, 0);
		assertEquals(0, cow.getCowArea().y, 0);
	}

	@Test
	public void meteorOnACowRemovesItAndEndsTheGame()
	{
		stepUntilOutOfStall();
		Unit cow = game.cows.get(0);
		Rectangle impact = game.meteors.get(0).getImpactArea();

		game.touchDown((int) centreX(cow), screenCentreY(cow), 0, Input.Buttons.LEFT);
		// The cow's centre is dropped on the impact centre, with y flipped to screen coordinates.
		game.touchUp((int) (impact.x + impact.width / 2), (int) (480 - impact.y - impact.height / 2), 0, Input.Buttons.LEFT);
		// About 8 s have passed since the first slot opened, before the 9 to 11 s meteor delay;
		// after 4 more seconds it has landed.
		step(5);
		assertTrue(game.cows.contains(cow));
		step(4);
		assertTrue(game.cows.isEmpty());

		// Game over: the next slot adds a meteor and no cow.
		step(20);
		// At about 32 s the second slot opens, which adds only a meteor.
		assertEquals(2, game.meteors.size());
		assertTrue(game.cows.isEmpty());
	}

	@Test
	public void impactAreaIsCowSizedAndCentredWhateverTheScale()
	{
		Meteor meteor = new Meteor(5);
		Batch batch = mock(Batch.class);
		ArgumentCaptor<float[]> vertices = ArgumentCaptor.forClass(float[].class);
		for (float seconds : new float[] { 0, 5 })
		{
			// The bound is inclusive, so at 0 s the meteor is drawn once and at 5 s it is drawn
			// 301 more times; the captor keeps the last vertices drawn.
			for (int i = 0; i <= Math.round(seconds / FRAME); i++)
			{
				meteor.draw(batch);
			}
			// A count of 20 floats is four vertices of five floats each.
			verify(batch, atLeastOnce()).draw(any(Texture.class), vertices.capture(), eq(0), eq(20));
			float[] drawn = vertices.getValue();
			Rectangle impact = meteor.getImpactArea();
			assertEquals(Unit.COW_W, impact.width, 0);
			assertEquals(Unit.COW_H, impact.height, 0);
			// The drawn quad's corners 0 and 2 (5 floats a vertex) span it diagonally.
			assertEquals((drawn[0] + drawn[10]) / 2, impact.x + impact.width / 2, 0.01f);
			assertEquals((drawn[1] + drawn[11]) / 2, impact.y + impact.height / 2, 0.01f);
		}
	}
}
