package com.dortaria.diffusion.topics.views.process.operations;

/**
 * Operations are used to patch a JSON document representing topic data. The available types are
 * <ul>
 *  <li> {@link SetToValueOperation} that sets a value to an object field</li>
 *  <li> {@link SetToEmptyArrayOperation} that sets an empty array to an field</li>
 *  <li> {@link SetToEmptyObjectOperation} that sets an empty object to an field</li>
 *  <li> {@link SetToPointerOperation} that sets the value taken from another field</li>
 *  <li> {@link SetToCalcOperation} that sets the result of a calculation to an object field</li>
 *  <li> {@link RemoveOperation} that removes a field</li>
 *  <li> {@link ContinueOperation} that leaves the document unchanged</li>
 * </ul>
 */
public interface Operation {

}
