// Stand-in for the maker's device access layer entry class. The library only checks that this class is
// visible to its class loader (NeptuneBase); then it calls the com.pax.api stand-ins from that loader.
package com.pax.dal.impl;

public class DALProxy {
}
