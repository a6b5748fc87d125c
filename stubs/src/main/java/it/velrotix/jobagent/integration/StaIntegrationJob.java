package it.velrotix.jobagent.integration;

/**
 * Host stand-in: StaIntegrationJob of the workflow platform, the job of an integration that talks to a COM
 * application, whose hooks must run in one single-threaded apartment. The stand-in has no COM: its hooks run
 * in the thread that drives the job, as those of any IntegrationJob.
 */
public abstract class StaIntegrationJob<B extends IntegrationJobBean> extends IntegrationJob<B>
{
}
