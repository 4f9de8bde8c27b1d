package com.fentanix.deployment.common;

/**
 * Enterprise Acceptance specific error code constants
 */
public interface IEAErrors
{
    int ERR_EA_SUCCESS = 0;

    int ERR_EA_FAIL = 1;

    int ERR_EA_BADPARAM = 2;

    int ERR_EA_NOTIMPLEMENTED = 3;

    int ERR_EA_NODOMAINS = 4;
}
