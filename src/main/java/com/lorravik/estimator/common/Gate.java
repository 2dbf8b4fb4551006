/*
 * Pairs a gate area with an optional library cell name, with Lombok generating accessors,
 * equality, toString and a named-property constructor. UnNormalized mirrors the gate with an
 * Area.UnNormalized. The two conversion constructors copy the cell name and carry a null area
 * through as null.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.beans.ConstructorProperties;
import java.io.Serializable;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"area", "cellName"})}))
public class Gate implements Summarizable, Serializable {
    @NoArgsConstructor
    @EqualsAndHashCode
    public static class UnNormalized {
        public  Area.UnNormalized area;
        public String cellName;

        public UnNormalized(Gate gate) {
            this.area = (gate.area == null ? null : new Area.UnNormalized(gate.area));
            this.cellName = gate.cellName;
        }

        @ConstructorProperties({"area", "cellName"})
        public UnNormalized(Area.UnNormalized area, String cellName) {
            this.area = area;
            this.cellName = cellName;
        }
    }

    private static final long serialVersionUID = 2842799323430712622L;

    private Area area;
    private String cellName; //cell name in LIB. DO NOT USE THIS INFO WITHOUT EXPLICITLY CHECKING FOR NULL CELL NAME!

    public Gate(UnNormalized un) {
        this.area = (un.area == null ? null : new Area(un.area));
        this.cellName = un.cellName;
    }

    @Override
    public String summary() {
        // Omits the cell-name part when the name is null; the area is concatenated through its
        // toString, so a null area prints as null.
        return "Gate Area " + area + (cellName != null ? " Cell name: " + cellName : "");
    }
}
