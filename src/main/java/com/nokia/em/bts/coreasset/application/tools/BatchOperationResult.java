package com.nokia.em.bts.coreasset.application.tools;

/** Result of a tool run over all its targets: the tool's output and the error code of the run. */
public class BatchOperationResult extends OperationResult {

    public BatchOperationResult(String output, int errorCode) {
        setMessage(output);
        setErrorCode(errorCode);
        setSuccess(errorCode == 0);
    }
}
