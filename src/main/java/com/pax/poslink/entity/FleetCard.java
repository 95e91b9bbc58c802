/*
 * Holds fleet card prompts as strings; PaymentUnpacker offers an unmatched additional-information
 * key here last, after five other groups decline it, and copies the item to ExtData either way.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

/**
 * Fleet card prompts, sent and received as ExtData items.
 */
public class FleetCard {
    /**
     * The annotation gives the ExtData item name, in capitals unlike the field name; keep both in
     * step when renaming.
     */
    @ExtDataName("ODOMETER")
    public String Odometer = "";
    @ExtDataName("VEHICLENO")
    public String VehicleNo = "";
    @ExtDataName("JOBNO")
    public String JobNo = "";
    @ExtDataName("DRIVERID")
    public String DriverID = "";
    @ExtDataName("EMPLOYEENO")
    public String EmployeeNo = "";
    @ExtDataName("LICENSENO")
    public String LicenseNo = "";
    @ExtDataName("JOBID")
    public String JobID = "";
    @ExtDataName("DEPARTMENTNO")
    public String DepartmentNo = "";
    @ExtDataName("CUSTOMERDATA")
    public String CustomerData = "";
    @ExtDataName("USERID")
    public String UserID = "";
    @ExtDataName("VEHICLEID")
    public String VehicleID = "";
    @ExtDataName("FLEETPROMPTCODE")
    public String FleetPromptCode = "";
}
