/*
 * Builds, caches and serves per-class maps of named getters and setters over fields and methods
 * marked with Reflectable, plus public fields and record components, walking from a class up
 * through its superclasses. getAccessors fills the cache once per class under the class lock, and
 * every public lookup goes through it, so clearCache forces a rebuild on the next call. While
 * walking, each superclass's declared type arguments are resolved and handed up, so inherited type
 * variables can become concrete setter types. Finally a discriminator constant may be added, and
 * the getters are reordered by order, then name.
 */
package de.cm.osm2po.reflection;

import de.cm.osm2po.misc.Utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Only static members and nested types; the private constructor below prevents instances.
 */
public final class Reflector {

	private Reflector() {
	}

	/**
	 * Ignore yields no accessor at all; the other three choose whether a getter, a setter or both
	 * are built.
	 */
	public enum MemberAccess {
		ReadWrite,
		ReadOnly,
		WriteOnly,
		Ignore
	}
	
	private abstract static class Accessor {
		
		public final String name;
		public final long filter;

		private Accessor(final String name, final long filter) {
			this.name = name;
			this.filter = filter;
		}

		/**
		 * A required mask of 0 accepts everything; otherwise any shared bit is enough. With filter
		 * 0b0110, required 0b0100 matches and 0b1000 does not. An accessor with filter 0 matches
		 * only required 0.
		 */
		protected final boolean matchesFilter(final long required) {
			if (0 == required) {
				return true;
			}
			return 0L != (this.filter & required);
		}

		@Override
		public String toString() {
			return name;
		}
	}
	
	public abstract static class Getter extends Accessor {

		/**
		 * Taken from Reflectable.serializeNull, or true for unannotated fields.
		 */
		public final boolean nullable;
		/**
		 * Sort key for the getter map; unannotated fields get 999 and discriminator constants -1.
		 */
		public final int order;

		abstract public Object getValue(Object o) throws Exception;
		
		public Getter(String name, long filter, boolean nullable, int order) {
			super(name, filter);
			this.nullable = nullable;
			this.order = order;
		}
	}

	public abstract static class Setter extends Accessor {
		
		/**
		 * Resolved type of the field or the single setter parameter, after type variables and
		 * implclass substitution.
		 */
		public final Type implType;

		abstract public void setValue(Object o, Object value) throws Exception;

		public Setter(String name, long filter, boolean nullable, Type implType) {
			super(name, filter);
			this.implType = implType;
		}
	}

	public static final class ConstantGetter extends Getter {
		
		private final Object value;
		/**
		 * Filter is fixed at 0, so this getter is dropped whenever a caller asks for a non-zero
		 * filter.
		 */
		public ConstantGetter(String name, Object value, int order) {
			super(name, 0, false, order);
			this.value = value;
		}

		@Override
		public Object getValue(Object o) throws Exception {
			return value;
		}
	}
	
	public static final class FieldGetter extends Getter {

		public final Field field;

		public FieldGetter(String name, long filter, boolean nullable, int order, Field field) {
			super(name, filter, nullable, order);
			this.field = field;
		}

		@Override
		public Object getValue(Object o) throws Exception {
			return field.get(o);
		}
	}

	public static final class MethodGetter extends Getter {

		private final Method method;

		public MethodGetter(String name, long filter, boolean nullable, int order, Method method) {
			super(name, filter, nullable, order);
			this.method = method;
		}

		@Override
		public Object getValue(Object o) throws Exception {
			return method.invoke(o);
		}
	}

	public static final class FieldSetter extends Setter {

		private final Field field;

		public FieldSetter(String name, long filter, boolean nullable, Field field, Type implType) {
			super(name, filter, nullable, implType);
			this.field = field;
		}

		@Override
		public void setValue(Object o, Object value) throws Exception {
			field.set(o, value);
		}
	}

	public static final class MethodSetter extends Setter {

		private final Method method;

		public MethodSetter(String name, long filter, boolean nullable, Method method, Type implType) {
			super(name, filter, nullable, implType);
			this.method = method;
		}

		@Override
		public void setValue(Object o, Object value) throws Exception {
			method.invoke(o, value);
		}
	}

	private static class Accessors {
		
		/**
		 * Insertion order matters: getAccessors reinserts the getters sorted, so iteration follows
		 * order and name. Setters keep no order.
		 */
		public final Map<String, Getter> getterMap = new LinkedHashMap<>();
		public final Map<String, Setter> setterMap = new HashMap<>();
	}

	// ----- Cache ------------------------------------------------------------
	
	private static Map<Class<?>, Accessors> classMap = new HashMap<>();

	/**
	 * Later lookups rebuild and recache the accessors.
	 */
	public static synchronized void clearCache() {
		classMap.clear();
	}

	/**
	 * Returns a snapshot copy taken under the lock, so callers cannot change the cache through it.
	 */
	public static synchronized Set<Class<?>> getCachedClasses() {
		return new HashSet<>(classMap.keySet());
	}

	// ------------------------------------------------------------------------

	public static Setter getSetter(String key, Class<?> rootClass, long filter) {
		if (null == rootClass) {
			return null;
		}
		// Null comes back for an unknown key or a filter mismatch, as well as for a null class.
		Setter setter = getAccessors(rootClass).setterMap.get(key);
		if (null == setter) {
			return null;
		}
		if (!setter.matchesFilter(filter)) {
			return null;
		}
		return setter;
	}
	
	public static Getter getGetter(String key, Class<?> rootClass, long filter) {
		if (null == rootClass) {
			return null;
		}
		Getter getter = getAccessors(rootClass).getterMap.get(key);
		if (null == getter) {
			return null;
		}
		if (!getter.matchesFilter(filter)) {
			return null;
		}
		return getter;
	}
	
	public static Iterator<Getter> getGetters(Class<?> rootClass, long filter) {
		// Getters come out in the sorted order built by getAccessors; non-matching ones are
		// skipped.
		return getAccessors(rootClass).getterMap.values().stream().filter(g -> g.matchesFilter(filter)).iterator();
	}
	
	public static Iterator<Setter> getSetters(Class<?> rootClass, long filter) {
		return getAccessors(rootClass).setterMap.values().stream().filter(g -> g.matchesFilter(filter)).iterator();
	}
	
	private static synchronized Accessors getAccessors(Class<?> rootClass) {
		
		// Cache hit; a class is analysed only once until clearCache.
		Accessors accessors = classMap.get(rootClass);
		if (accessors != null) {
			return accessors;
		}

		accessors = new Accessors();

		Type[] genericClassTypeArguments = null;
		Class<?> currentClass = rootClass;
		
		// Walks subclass first, so putIfAbsent lets a subclass accessor shadow a superclass one
		// with the same key; an interface root skips the walk.
		while (currentClass != Object.class && !currentClass.isInterface()) {

			// ----- methods ----------------------------------------------------

			for (Method method : currentClass.getDeclaredMethods()) {
				
				if (Modifier.isStatic(method.getModifiers())) {
					continue;
				}
								
				Reflectable methodAnnotation = method.getAnnotation(Reflectable.class);

				if (methodAnnotation != null) {

					String methodName = method.getName();
					
					// An empty annotation name means the key comes from the method name, e.g.
					// getSpeed becomes speed.
					String accessorKey = 0 == methodAnnotation.name().length() ? derivePropertyFromSetterOrGetterName(methodName) : methodAnnotation.name();

					MemberAccess memberAccess = methodAnnotation.value();
					
					boolean canRead = MemberAccess.ReadWrite == memberAccess || MemberAccess.ReadOnly == memberAccess;
					boolean canWrite = MemberAccess.ReadWrite == memberAccess || MemberAccess.WriteOnly == memberAccess;

					// A zero-argument method can only be a getter and a one-argument method only a
					// setter; other arities are ignored even when annotated. Methods are handled
					// before fields, so a method wins over a same-key field of that class.
					if (canRead && method.getParameterTypes().length == 0) {
						method.setAccessible(true);
						accessors.getterMap.putIfAbsent(accessorKey, new MethodGetter(accessorKey, methodAnnotation.filter(), methodAnnotation.serializeNull(), methodAnnotation.order(), method));
					}
					else if (canWrite && method.getParameterTypes().length == 1) {
						method.setAccessible(true);
						Class<?> annotatedImplClass = methodAnnotation.implclass();
						// Void.class is the annotation's marker for no implementation class.
						if (Void.class == annotatedImplClass) {
							annotatedImplClass = null;
						}
						// Uses the type arguments handed up from the subclass, so a parameter
						// typed T in a generic superclass gets the concrete type.
						Type methodParam0Type = resolveType(method.getGenericParameterTypes()[0], annotatedImplClass, genericClassTypeArguments);
						accessors.setterMap.putIfAbsent(accessorKey, new MethodSetter(accessorKey, methodAnnotation.filter(), methodAnnotation.serializeNull(), method, methodParam0Type));
					}
				}
			}

			// ----- fields -----------------------------------------------------

			for (Field field : currentClass.getDeclaredFields()) {
				
				String accessorKey = field.getName();
				
				int modifiers = field.getModifiers();
				MemberAccess memberAccess = MemberAccess.Ignore;
				// Without an annotation only public instance fields are used: final ones
				// read-only, the rest read-write.
				if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
					memberAccess = Modifier.isFinal(modifiers) ? MemberAccess.ReadOnly : MemberAccess.ReadWrite;
				}
				
				// Record components are always read-only here, even when private; static fields
				// are no components. An annotation can still override this below.
				if (Utils.isRecord(currentClass) && !Modifier.isStatic(modifiers)) {
					memberAccess = MemberAccess.ReadOnly;
				}
				
				long filter = 0L;
				boolean serializeNull = true;
				// Keeps unannotated fields after annotated ones, whose order defaults to 0.
				int order = 999;
				Class<?> implClass = null;

				Reflectable fieldAnnotation = field.getAnnotation(Reflectable.class);
				if (fieldAnnotation != null) {
					serializeNull = fieldAnnotation.serializeNull();
					order = fieldAnnotation.order();
					// An annotation replaces the access chosen from the modifiers, including the
					// record rule above.
					memberAccess = fieldAnnotation.value();
					if (fieldAnnotation.name().length() > 0) {
						accessorKey = fieldAnnotation.name();
					}
					if (fieldAnnotation.implclass() != Void.class) {
						implClass = fieldAnnotation.implclass();
					}
					filter = fieldAnnotation.filter();
				}
				Type fieldType = resolveType(field.getGenericType(), implClass, genericClassTypeArguments);
				
				// static final fields cannot be changed via reflection, so they are never writable.
				if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
					if (MemberAccess.WriteOnly == memberAccess) {
						memberAccess = MemberAccess.Ignore;
					}
					else if (MemberAccess.ReadWrite == memberAccess) {
						memberAccess = MemberAccess.ReadOnly;
					}
				}
				
				// setAccessible lets private annotated fields and record components be read or
				// written.
				if (memberAccess != MemberAccess.Ignore) {
					
					field.setAccessible(true);

					if (MemberAccess.ReadWrite == memberAccess || MemberAccess.WriteOnly == memberAccess) {
						Setter setter = new FieldSetter(accessorKey, filter, serializeNull, field, fieldType);
						accessors.setterMap.putIfAbsent(accessorKey, setter);
					}
					
					if (MemberAccess.ReadWrite == memberAccess || MemberAccess.ReadOnly == memberAccess) {
						Getter getter = new FieldGetter(accessorKey, filter, serializeNull, order, field);
						accessors.getterMap.putIfAbsent(accessorKey, getter);
					}
				}
			}

			// ----- assign generic class type arguments ------------------------ 

			Type genericSuperClass = currentClass.getGenericSuperclass();
			
			// Resolves the superclass's type arguments against the current ones and hands them up.
			// For A extends B<String> and B<T> extends C<List<T>>: after A the arguments are
			// [String], so a T field in B becomes String; after B, C gets [List<String>].
			if (genericSuperClass instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) genericSuperClass;
				Type[] superArgs = pt.getActualTypeArguments();
				for (int i = 0; i < superArgs.length; i++) {
					superArgs[i] = resolveType(superArgs[i], null, genericClassTypeArguments);
				}
				genericClassTypeArguments = superArgs;
			}

			currentClass = currentClass.getSuperclass();
		}
		
		// ----- discriminators ---------------------------------------------------		

		Class<?> superClass = rootClass.getSuperclass();
		// Discriminators are read only from the direct superclass, which Object and interfaces
		// lack. Order -1 places the constant type property before the other getters.
		Discriminators discriminators = null == superClass ? null : superClass.getAnnotation(Discriminators.class);
		if (discriminators != null) {
			String dtypeName = discriminators.property();
			for (Discriminator discriminator : discriminators.value()) {
				if (discriminator.clazz() == rootClass) {
					// Only the entry naming this exact class applies; an existing getter with the
					// property name stays in place.
					accessors.getterMap.putIfAbsent(dtypeName, new ConstantGetter(dtypeName, discriminator.type(), -1));
				}
			}
		}

		// ----- Sort getters by "order" ------------------------------------------
		
		ArrayList<Getter> list = new ArrayList<>(accessors.getterMap.values());
		// Ascending order, then name. Orders -1, 0 and 999 put the discriminator first and
		// unannotated fields last; equal orders sort alphabetically.
		Collections.sort(list, (a, b) -> {
			int comp = a.order - b.order;
			if (0 == comp) {
				comp = a.name.compareTo(b.name);
			}
			return comp;
		});
		// Clearing and reinserting makes the LinkedHashMap iterate in the sorted order.
		accessors.getterMap.clear();
		for (Getter getter : list) {
			accessors.getterMap.put(getter.name, getter);
		}
		
		// ----- Finish -----------------------------------------------------------
		
		classMap.put(rootClass, accessors);

		return accessors;
	}
	
	/**
	 * A type variable is matched by position among its declaring type's parameters and replaced by
	 * the argument at that index; with no such argument it throws, as for the root class's own
	 * variables. A parameterized type keeps its arguments, each resolved recursively, and its raw
	 * class is replaced by implClass when given. A plain class is replaced only when it is an
	 * interface or abstract. For List<String> with implclass ArrayList the result is
	 * ParamType(ArrayList, [String]).
	 */
	public static Type resolveType(Type type, Class<?> implClass, Type[] genericClassTypeArgs) {
		if (type instanceof TypeVariable) {
			TypeVariable<?> tv = (TypeVariable<?>)type;
			String genericName = tv.getName();
			TypeVariable<?>[] typeParameters = tv.getGenericDeclaration().getTypeParameters();
			for (int i = 0; i < typeParameters.length; i++) {
				if (typeParameters[i].getName().equals(genericName)) {
					if (genericClassTypeArgs != null && i < genericClassTypeArgs.length) {
						return genericClassTypeArgs[i];
					}
				}
			}
			throw new RuntimeException("Could not resolve type for <" + genericName + "> of " + tv.getTypeName());
		}
		else if (type instanceof ParameterizedType) {
			ParameterizedType ptype = (ParameterizedType)type;
			if (null == implClass) {
				implClass = (Class<?>)(ptype.getRawType());
			}
			Type[] types = ptype.getActualTypeArguments();
			for (int i = 0; i < types.length; i++) {
				types[i] = resolveType(types[i], null, genericClassTypeArgs);
			}
			return new ParamType(implClass, types);
		}
		else if (type instanceof Class<?>) {
            Class<?> clazz = (Class<?>)type;
            boolean isInterfaceOrAbstract = (clazz.getModifiers() & (Modifier.INTERFACE | Modifier.ABSTRACT)) != 0;
            if (isInterfaceOrAbstract && implClass != null) {
            	return implClass;
            }
            return clazz;
        }
        else if (type instanceof WildcardType) {
        	// ? extends / * 
        	return type;
        }
		return type;
	}

	/**
	 * Shorthand for building a target type by hand, e.g. T(Map.class, String.class,
	 * Integer.class).
	 */
	public static ParamType T(Class<?> clazz, Type... generics) {
		return new ParamType(clazz, generics);
	}
	
	public static final class ParamType implements ParameterizedType {
		
		private Class<?> clazz;
		private Type[] generics;

		private ParamType(Class<?> clazz, Type... generics) {
			this.clazz = clazz;
			this.generics = generics;
		}

		@Override
		public Type[] getActualTypeArguments() {
			return generics;
		}

		@Override
		public Type getRawType() {
			return clazz;
		}

		@Override
		public Type getOwnerType() {
			// Always null, since only top-level raw types are modelled.
			return null;
		}

		@Override
		public String toString() {
			// Raw type as a full name, arguments as simple names or nested ParamTypes: List with
			// String prints java.util.List<String>.
			String s = clazz.getName();
			if (generics.length > 0) {
				s += "<";
				for (int i = 0; i < generics.length; i++) {
					if (i > 0) {
						s += ",";
					}
					if (generics[i] instanceof ParamType) {
						s += generics[i].toString();
					}
					else if (generics[i] instanceof Class<?>) {
						s += ((Class<?>) generics[i]).getSimpleName();
					}
					else {
						s += generics[i].getTypeName();
					}
				}
				s += ">";
			}
			return s;
		}

	}

	// ------------------------------------------------------------------------

	private static String derivePropertyFromSetterOrGetterName(String name) {
		// getSpeed and setSpeed both give speed; get alone, getx and isValid come back unchanged.
		if (name.length() > 3 && (name.startsWith("set") || name.startsWith("get"))) {
			char[] carr = name.substring(3).toCharArray();
			if (carr[0] >= 'A' & carr[0] <= 'Z') {
				// Setting bit 32 turns an ASCII upper-case letter into its lower-case form.
				carr[0] |= 32; // to lower case
				return new String(carr);
			}
		}
		return name;
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE) 
	public static @interface Discriminators {
		/**
		 * Name of the constant getter added to each listed subclass.
		 */
		String property() default "type";
		Discriminator[] value();
	}
	
	/**
	 * Pairs a subclass with the constant its discriminator getter returns.
	 */
	public static @interface Discriminator {
		String type();
		Class<?> clazz();		
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD, ElementType.METHOD }) 
	@Documented
	public static @interface Reflectable {
		// Defaults to read-write; for methods the arity still decides between getter and setter.
		MemberAccess value() default MemberAccess.ReadWrite;
		String name() default "";
		// Default 0 makes the accessor visible only to unfiltered lookups.
		long filter() default 0;
		Class<?> implclass() default Void.class;
		boolean serializeNull() default true;
		// Default 0 sorts annotated members before unannotated fields.
		int order() default 0;
	}
}
