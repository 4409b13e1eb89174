package com.appdynamics.apm.appagent.api;

/**
 * Lets an application's page filter inject the end-user monitoring header and footer.
 */
public interface IEndUserMonitoringDelegate
{
    boolean doInjectHeader();

    void filterStart();

    void filterEnd();

    boolean doInjectFooter();

    boolean isValidTransaction();

    String getHeader();

    String getFooter();
}
