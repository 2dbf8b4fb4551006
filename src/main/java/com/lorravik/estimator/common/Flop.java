/*
 * Flop area with an optional cell name, plus a plain public-field form that converts to and from
 * it.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Flop area together with an optional cell name
 */
@Data
public class Flop implements Summarizable, Serializable {
	private static final long serialVersionUID = 2933718852479438855L;
	private Area area;
	private String cellName;

	/**
	 * A null area stays null instead of being converted.
	 */
	public Flop(final UnNormalized un) {
		this.area = un.area == null ? null : new Area(un.area);
		this.cellName = un.cellName;
	}

	public String summary() {
		return "Flop Area " + area
				+ (cellName != null ? " Cell name: " + cellName : "");
	}

	/**
	 * Public-field counterpart of Flop; its constructor copies a Flop back into this form.
	 */
	@NoArgsConstructor
	@AllArgsConstructor
	@EqualsAndHashCode
	public static class UnNormalized {
		public Area.UnNormalized area;
		public String cellName;

		public UnNormalized(final Flop flop) {
			this.area = flop.area == null ? null : new Area.UnNormalized(
					flop.area);
			this.cellName = flop.cellName;
		}
	}
}
