/*
 * Requires implementers to return an IQueueableComplexObject view of themselves.
 */
package io.welralin.sdk.interfaces;

public interface IQueueableComplexObject {

    IQueueableComplexObject asComplexObject();
}
