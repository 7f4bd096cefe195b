/*
 * Stateless queueable item whose asComplexObject returns the instance itself.
 */
package io.welralin.sdk.data;

import io.welralin.sdk.interfaces.IQueueableComplexObject;

public class StopObject implements IQueueableComplexObject {

    @Override
    public IQueueableComplexObject asComplexObject() {
        return this;
    }
}
