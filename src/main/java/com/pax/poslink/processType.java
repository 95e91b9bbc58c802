/*
 * Defines five named process categories as constants of one enum.
 */
package com.pax.poslink;

/**
 * Package-private, so only classes in com.pax.poslink can use it.
 */
enum processType{
	UNKNOWN,
	PAYMENT,
	MANAGE,
	REPORT,
	BATCH}
