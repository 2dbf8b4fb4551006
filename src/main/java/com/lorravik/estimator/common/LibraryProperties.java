/*
 * Holds the descriptive properties of a library: vendor, library name, node, memory family, cell
 * threshold-voltage type, unit area and compiler details. It converts to and from the public-field
 * UnNormalized form. Both conversion constructors copy plain fields directly and rebuild the
 * nested TransistorVt and UnitArea values through their own conversion constructors, keeping null
 * as null. Filtering reads values through a static map built from this class's getters. Equality
 * and hashing use only vendorName and libraryName.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.filter.FilterUtils;
import com.lorravik.common.filter.IFilterable;
import com.lorravik.common.util.Utils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;

@Data
@NoArgsConstructor
@EqualsAndHashCode(of = { "vendorName", "libraryName" })
public class LibraryProperties implements IFilterable, Serializable {

    private static final long serialVersionUID = 1565277226083235339L;
    
    private String vendorName;
    private String libraryName;
    private Integer node;
    private String vendorNode;
    private String memoryFamily;
    private String memoryFamilyDescription;
    private TransistorVt cellVt;
    private String libraryDescription;
    private UnitArea unitArea;
    private String compilerName;
    private String compilerVersion;
    
    // Built once when the class loads and shared by all instances. Because it is static, it is not
    // part of the serialized form.
    private static final Map<String, Method> gettersMap = FilterUtils.createFiltersMap(LibraryProperties.class);

    // These explicit getters stand in place of the ones @Data would generate, so they can carry
    // @FilterProp. getMemoryFamilyDescription, getLibraryDescription and getUnitArea have no such
    // annotation.
    @FilterProp(name = "vendorName", inputType = "STRING", description = "Vendor Name")
    public String getVendorName() { return vendorName; }
    
    @FilterProp(name = "libraryName", inputType = "STRING", description = "Library Name")
    public String getLibraryName() { return libraryName; }
    
    @FilterProp(name = "node", inputType = "INTEGER", description = "Node")
    public Integer getNode() { return node; }
    
    @FilterProp(name = "vendorNode", inputType = "STRING", description = "Vendor Node")
    public String getVendorNode() { return vendorNode; }
    
    @FilterProp(name = "memoryFamily", inputType = "STRING", description = "Memory Family")
    public String getMemoryFamily() { return memoryFamily; }
    
    public String getMemoryFamilyDescription() { return memoryFamilyDescription; }
    
    @FilterProp(name = "cellVt", inputType = "STRING", description = "Cell VT")
    public TransistorVt getCellVt() { return cellVt; }
    
    public String getLibraryDescription() { return libraryDescription; }
    
    public UnitArea getUnitArea() { return unitArea; }
    
    @FilterProp(name = "compilerName", inputType = "STRING", description = "Compiler Name")
    public String getCompilerName() { return compilerName; }
    
    @FilterProp(name = "compilerVersion", inputType = "STRING", description = "Compiler Version")
    public String getCompilerVersion() { return compilerVersion; }
    
    // Constructor
    public LibraryProperties (final LibraryProperties.UnNormalized un) {

        // un must be non-null, or the first field read throws NullPointerException. Any of its
        // fields may be null.
        vendorName = un.vendorName;
        libraryName = un.libraryName;
        node = un.node;
        vendorNode = un.vendorNode;
        memoryFamily = un.memoryFamily;
        memoryFamilyDescription = un.memoryFamilyDescription;
        // Nested values are rebuilt as new objects through their own constructors instead of
        // storing the UnNormalized instances.
        cellVt = (un.cellVt == null) ? null : new TransistorVt(un.cellVt);
        libraryDescription = un.libraryDescription;
        unitArea = (un.unitArea == null) ? null : new UnitArea(un.unitArea);
        compilerName = (un.compilerName == null)? null : un.compilerName;
        compilerVersion = (un.compilerVersion == null)? null : un.compilerVersion;
    }

    @Override
    public Comparable<?> extractProperty(String propName) {
        // Passes this instance and the shared getter map to Utils, which performs the lookup by
        // propName.
        return Utils.extractProperty(this, gettersMap, propName);
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @EqualsAndHashCode
    public static class UnNormalized {

        /**
         * These public mutable fields mirror LibraryProperties one for one. Lombok supplies a
         * constructor over all of them in declaration order, and equality over all fields.
         */
        public String vendorName;
        public String libraryName;
        public Integer node;
        public String vendorNode;
        public String memoryFamily;
        public String memoryFamilyDescription;
        public TransistorVt.UnNormalized cellVt;
        public String libraryDescription;
        public UnitArea.UnNormalized unitArea;
        public String compilerName;
        public String compilerVersion;

        /**
         * This is the inverse of the normalizing constructor. The same eleven fields are copied
         * back, with nested ones converted to their UnNormalized forms. properties must be
         * non-null.
         */
        public UnNormalized(LibraryProperties properties) {
            vendorName = properties.vendorName;
            libraryName = properties.libraryName;
            node = properties.node;
            vendorNode = properties.vendorNode;
            memoryFamily = properties.memoryFamily;
            memoryFamilyDescription = properties.memoryFamilyDescription;
            cellVt = (properties.cellVt == null) ? null : new TransistorVt.UnNormalized(properties.cellVt);
            libraryDescription = properties.libraryDescription;
            unitArea = (properties.unitArea == null) ? null : new UnitArea.UnNormalized(properties.unitArea);
            compilerName = (properties.compilerName == null)? null : properties.compilerName;
            compilerVersion = (properties.compilerVersion == null)? null : properties.compilerVersion;
        }    
    }
}
