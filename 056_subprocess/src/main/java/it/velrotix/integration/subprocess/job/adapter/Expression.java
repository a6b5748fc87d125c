/*
 * Contract for a script evaluated in a variable scope that is filled from, and copied back to, a
 * process context's input and output data.
 */
package it.velrotix.integration.subprocess.job.adapter;

import it.velrotix.procint.engine.BPContext;

import java.util.HashMap;

public interface Expression {

  HashMap<String, Object> getData();

  Object eval();

  void updateContextFromScope(BPContext bpContext);

  void addScopeVariable(String name, Object value);

  void updateScopeWithInputData(BPContext bpContext);

  void updateScopeWithOutputData(BPContext bpContext);

  void kill();

}
