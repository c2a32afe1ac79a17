package com.vellevio.printing.task;

/**
 * provide a print task callback interface to notify all the states of the task to the consumer
 */
public interface PrintTaskCallback {

    /**
     * the success callback
     * @param result
     */
    void onComplete(Object result);

    /**
     * the failure callback
     * @param throwable
     */
    void onFailure(Throwable throwable);

}
