/*
 * Holds a set of TypeRole tags parsed from enum constant names such as "BASE" or "ALL" (not the
 * short names like "b"). Lombok supplies getters, setters, equals, toString and the constructor
 * taking an EnumSet; the varargs constructor and from both copy into an EnumSet, which rejects an
 * empty input.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.util.EnumSet;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Roles implements Summarizable {
	/**
	 * Shared instance holding only TypeRole.UNDEFINED.
	 */
	public  static final Roles UNDEFINED = new Roles("UNDEFINED");
	public enum TypeRole {
		BASE("b"), SPARE("s"),
		CACHE("c"), TAG("t"), 
		MT("mt"), VALID("vld"),
		ALL("all"),
		UNDEFINED("undef");

		public static TypeRole global = TypeRole.ALL; // default global typerole

		private final String name;
		private TypeRole(String name) {
			this.name = name;
		}

		public static List<TypeRole> valuesof(String...strings) {
			List<TypeRole> troles = Utils.newArrList();
			for(String string : strings) {	
				troles.add(valueOf(string));
			}
			return troles;
		}

		public static List<TypeRole> safevaluesof(String...strings) {
			List<TypeRole> troles = Utils.newArrList();
			for(String string : strings) {
				troles.add(valueOf(string));
			}
			return troles;
		}

		public String getName() {
			return this.name;
		}
	}


	private EnumSet<TypeRole> roles;
	public Roles(String... roles) {
		// EnumSet.copyOf throws on an empty list, so at least one role name is required.
		this(EnumSet.copyOf(TypeRole.safevaluesof(roles)));
	}
	
	public static Roles from(List<TypeRole> roles) {
		return new Roles(EnumSet.copyOf(roles));
	}
	
	public boolean contains(TypeRole role) {
		return roles.contains( role );
	}
	
	public boolean containsAll(Roles role) {
		// Subset test; an empty argument set always returns true.
		for( TypeRole r : role.getRoles()) {
			if(!roles.contains(r)) {
				return false;
			}
		}
		
		return true;
	}
	@Override
	public String summary() {
		return Utils.summary(roles);
	}

	public static void main(String [] args)
	{
		Roles roles = new Roles("UNDEFINED", "ALL");
		// Prints through the Lombok-generated toString.
		System.out.println(roles);
	}

}
