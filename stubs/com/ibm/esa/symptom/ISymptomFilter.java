/*
 * Stand-in for the agent runtime's symptom filter service interface, which can't be had here.
 * The runtime hands each symptom to the filter; null drops it.
 */
package com.ibm.esa.symptom;

public interface ISymptomFilter
{
    Symptom filterSymptom(Symptom symptom);
}
