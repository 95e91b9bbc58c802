// Stand-in for the maker's external printer library: alignment of a printed line.
package com.pax.gl.extprinter.entity;

public enum EAlign {
    LEFT
}
