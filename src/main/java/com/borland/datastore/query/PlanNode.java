/*
 * Serves as the base for query nodes that take part in join planning; each subclass builds its
 * plan through a JoinPlanner and exposes that plan and its table descriptor.
 */
package com.borland.datastore.query;

abstract class PlanNode extends Node {

  abstract void buildPlan(JoinPlanner e);

  abstract SqlKeyword getPlan();

  abstract TableInfo getDescriptor();

  PlanNode asPlanNode() {
    return this;
  }

  PlanNode(int pos) {
    super(pos);
  }
}
