/*
 * Bean type for curve-fitting jobs; it adds nothing to IntegrationJobBean.
 */
package it.velrotix.integration.curvefitting.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;

public class CurveFittingJobBean extends IntegrationJobBean
{
}
