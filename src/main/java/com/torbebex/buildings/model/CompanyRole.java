/*
 * Empty model class with no fields or methods.
 */
package com.torbebex.buildings.model;

public class CompanyRole {
}
