package com.zennolor.scn.scan;

/**
 *  Simple error codes which may be returned through the API.
 *
 */
public enum ErrorCode
{
    /**
     * The entries from NO_ERROR onward report normal end, cancel and paging states, not faults.
     */
    ERROR           ,
    COMUNICATION_ERROR,

    /**
     * ISCN error codes
     */
    NOT_ACCEPT_JOB,
    SERVERERROR_TEMPORARY,
    SERVERERROR_INTERNAL,
    OPERATION_FAILED,
    INVALID_PARAM_CODE,
    FORMAT_ERROR,
    INVALID_ARGUMENT,
    ACTION_NOT_SUPPORT,
    NOT_JOBID,
    TIMEOUT,
    MEMWARNING,
    /** Operation completed normally. */
    NO_ERROR,
    /** Operation was cancelled by API. */
    CANCELED,
    /** Warning code for Scan data is sent. */
    IMAGE_SEND_MORE,
    /** Code for Scan complete. */
    IMAGE_SEND_FINISH
};
