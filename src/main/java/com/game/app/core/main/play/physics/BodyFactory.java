/*
 * Creates Box2D bodies. Each public method builds a BodyDef of the given type through def, then
 * adds fixtures through fixture, which also disposes the shape it was given. A body gets one box,
 * circle or polygon fixture, or several polygon fixtures read from a text file. Rider bodies get
 * density 1, no restitution, and the RIDER category and mask.
 */
package com.game.app.core.main.play.physics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;

/**
 * Builds bodies of one shape each, sizes in world units. Riders' fixtures are category 16 with mask 14, so
 * they meet categories 2, 4 and 8 (the screen's ground is 2, its obstacles 4), never each other.
 */
public final class BodyFactory {
	public static final short RIDER = 16;
	/**
	 * A pair collides only when each fixture's mask includes the other's category: 14 & 16 is 0,
	 * so riders skip riders, while 14 & 2 and 14 & 4 are not 0.
	 */
	public static final short RIDER_MASK = 14;

	private BodyFactory() {
	}

	/** A box width x height centred on the body. */
	public static Body createBox(World world, BodyDef.BodyType type, float width, float height, float density,
			float restitution, short category, short mask, short group, boolean sensor) {
		PolygonShape shape = new PolygonShape();
		// setAsBox takes half extents, so a 0.8 by 1.2 box passes 0.4 and 0.6.
		shape.setAsBox(width / 2, height / 2);
		return create(world, type, shape, density, restitution, category, mask, group, sensor);
	}

	/** A circle of the radius centred on the body. */
	public static Body createCircle(World world, BodyDef.BodyType type, float restitution, float radius,
			float density, short category, short mask, boolean sensor) {
		// Restitution comes before radius in this signature, unlike createBox's
		// density-then-restitution order; the group is always 0.
		CircleShape shape = new CircleShape();
		shape.setRadius(radius);
		return create(world, type, shape, density, restitution, category, mask, (short) 0, sensor);
	}

	/** A rider body of one convex polygon, vertices counter-clockwise. */
	public static Body createPolygon(World world, BodyDef.BodyType type, Vector2[] vertices) {
		PolygonShape shape = new PolygonShape();
		shape.set(vertices);
		return create(world, type, shape, 1, 0, RIDER, RIDER_MASK, (short) 0, false);
	}

	/**
	 * A rider body of the polygons called name in the text file: one line per polygon, its name, then
	 * x y pairs counter-clockwise.
	 */
	public static Body createFromFile(World world, BodyDef.BodyType type, String file, String name) {
		// Every matching line adds a fixture to the same body, so a name on three lines gives
		// three fixtures; with no match the body has none.
		Body body = world.createBody(def(type));
		// The whole file is read on every call; lines split on \n only, and the trim drops a
		// trailing \r.
		for (String line : Gdx.files.internal(file).readString("UTF-8").split("\n")) {
			String[] words = line.trim().split("\\s+");
			if (!words[0].equals(name)) {
				continue;
			}
			// Every word after the name is a coordinate: "hull 0 0 1 0 1 1" gives six floats,
			// which PolygonShape.set reads as three x, y vertices.
			float[] vertices = new float[words.length - 1];
			for (int i = 0; i < vertices.length; i++) {
				vertices[i] = Float.parseFloat(words[i + 1]);
			}
			PolygonShape shape = new PolygonShape();
			shape.set(vertices);
			fixture(body, shape, 1, 0, RIDER, RIDER_MASK, (short) 0, false);
		}
		return body;
	}

	private static Body create(World world, BodyDef.BodyType type, Shape shape, float density, float restitution,
			short category, short mask, short group, boolean sensor) {
		Body body = world.createBody(def(type));
		fixture(body, shape, density, restitution, category, mask, group, sensor);
		return body;
	}

	private static BodyDef def(BodyDef.BodyType type) {
		BodyDef def = new BodyDef();
		def.type = type;
		return def;
	}

	private static void fixture(Body body, Shape shape, float density, float restitution, short category,
			short mask, short group, boolean sensor) {
		FixtureDef def = new FixtureDef();
		def.shape = shape;
		def.density = density;
		def.restitution = restitution;
		def.filter.categoryBits = category;
		def.filter.maskBits = mask;
		def.filter.groupIndex = group;
		def.isSensor = sensor;
		body.createFixture(def);
		// Box2D copies the shape into the fixture, so the shape is disposed here and must not be
		// used again by the caller.
		shape.dispose();
	}
}
