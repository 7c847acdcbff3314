/*
 * Checks how Reflector finds getters and setters and what JsonBuilder prints for small sample
 * types. The samples are a base class with a discriminator and a subclass with annotated members,
 * a record with a static field, and a class holding a wildcard-typed list.
 */
package de.cm.osm2po.reflection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.cm.osm2po.reflection.Reflector.Discriminator;
import de.cm.osm2po.reflection.Reflector.Discriminators;
import de.cm.osm2po.reflection.Reflector.MemberAccess;
import de.cm.osm2po.reflection.Reflector.Reflectable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReflectorTest {

	/**
	 * Marks Car instances with kind=car, which both the getter list and the JSON put first.
	 */
	@Discriminators(property = "kind", value = {@Discriminator(type = "car", clazz = Car.class)})
	public static class Vehicle {
		public String name = "a \"b\"\\c\nd";
	}

	public static class Car extends Vehicle {
		private int speed = 50;
		/**
		 * The expected order is kind, id, speed (order 1), note (order 2), then the inherited
		 * name; serializeNull=false leaves note out of the JSON while it is null.
		 */
		@Reflectable(serializeNull = false, order = 2)
		public String note;
		/**
		 * ReadOnly gives id a getter but no setter, so getSetter returns null for it.
		 */
		@Reflectable(MemberAccess.ReadOnly)
		public final long id = 7;

		@Reflectable(order = 1)
		public int getSpeed() {
			return speed;
		}

		@Reflectable
		public void setSpeed(int speed) {
			this.speed = speed;
		}
	}

	public record Point(int x) {
		static int created = 3;
	}

	public static class Bag {
		public List<? extends Number> numbers;
	}

	@Test
	void gettersAndSettersInOrderWithDiscriminatorAndTheirJson() throws Exception {
		List<String> names = new ArrayList<>();
		for (Iterator<Reflector.Getter> it = Reflector.getGetters(Car.class, 0L); it.hasNext();) {
			names.add(it.next().name);
		}
		assertEquals(List.of("kind", "id", "speed", "note", "name"), names);

		Car car = new Car();
		Reflector.getSetter("speed", Car.class, 0L).setValue(car, 80);
		Reflector.getSetter("name", Car.class, 0L).setValue(car, "x");
		assertNull(Reflector.getSetter("id", Car.class, 0L));
		assertEquals(80, Reflector.getGetter("speed", Car.class, 0L).getValue(car));

		// note is null and not serialized, and name shows the value set through its setter.
		assertEquals("{\"kind\":\"car\",\"id\":7,\"speed\":80,\"name\":\"x\"}", JsonBuilder.build(car));
		// Given a key, a single value is wrapped as an object under that key, with quotes,
		// backslash and newline escaped.
		assertEquals("{\"text\":\"a \\\"b\\\"\\\\c\\nd\"}", JsonBuilder.build(new Vehicle().name, "text"));
	}

	@Test
	void recordsLeaveOutStaticsPlainObjectsHaveNoMembersAndWildcardsPrint() {
		// The static field created is left out; only the record component appears.
		assertEquals("{\"x\":1}", JsonBuilder.build(new Point(1)));
		assertEquals("{}", JsonBuilder.build(new Object()));
		// implType keeps the full generic type, wildcard included.
		assertEquals("java.util.List<? extends java.lang.Number>", Reflector.getSetter("numbers", Bag.class, 0L).implType.toString());
	}
}
