/*
 * A meteor marker that appears at a random spot, shrinks as its countdown runs and reports when it
 * has landed. LegendaryTAG then tests the cow-sized impact area around its centre. All instances
 * share the static animation that create sets.
 */
package nl.solmera.gdx.legendarytag;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;

public class Meteor {
    private float impactTime = 5.0f;
    private float timer;
    private Sprite sprite;
    public static Animation<TextureRegion> animation;

    public Meteor(float impactTime) {
        sprite = new Sprite(animation.getKeyFrame(timer));
        // x falls in [180, SCR_W - COW_W) and y in [0, SCR_H - COW_H), the same field that cows
        // are kept in.
        sprite.setPosition((float)((Math.random() * (LegendaryTAG.SCR_W - Unit.COW_W - 180)) + 180), (float)(Math.random()*(LegendaryTAG.SCR_H - Unit.COW_H)));
        sprite.setScale(0.5f);
        sprite.setAlpha(0.8f);
        this.impactTime = impactTime;
    }

    public void draw(Batch batch) {
        // The countdown only advances while render draws this meteor.
        timer += Gdx.graphics.getDeltaTime();
        sprite.setRegion(animation.getKeyFrame(timer));

        float dt = timer/impactTime;
        // Scale falls linearly from 1.0 at spawn to 0.5 at impact and then holds at 0.5; halfway
        // through it is 0.75. This replaces the constructor's 0.5 on the first draw.
        sprite.setScale(Math.max((float)(dt*0.5 + (1-dt)*1.0), 0.5f));

        sprite.draw(batch);
    }

    public boolean hasHit() {
        if (timer >= impactTime) {
            return true;
        }
        return false;
    }

    public Rectangle getImpactArea() {
        float mx = sprite.getX() + (sprite.getWidth()/2);
        float my = sprite.getY() + (sprite.getHeight()/2);
        return new Rectangle( mx-(Unit.COW_W/2.0f),
                              my-(Unit.COW_H/2.0f),
                              Unit.COW_W,
                              Unit.COW_H);
    }
}
