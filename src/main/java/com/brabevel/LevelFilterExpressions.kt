/*
 * Builds map style filter expressions over the feature properties "bid" and "lvl".
 */
package com.brabevel

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.brabevel.core.positioning.model.PositioningTypes

object LevelFilterExpressions {
  /**
   * Matches "bid" against each id plus INVALID_INTEGER, which is added only if absent: a match
   * gives true, anything else false. For [3, 7] the stops are 3, 7 and INVALID_INTEGER.
   */
  fun buildBuildingFilter(buildingIds: List<Int?>): Expression =
    buildingIds
      .toMutableList()
      .apply { if (!contains(PositioningTypes.INVALID_INTEGER)) add(PositioningTypes.INVALID_INTEGER) }
      .let { ids ->
        val caseFilters = ids.map { Expression.stop(it, true) }.toTypedArray()
        Expression.match(Expression.get("bid"), Expression.literal(false), *caseFilters)
      }

  /**
   * For an invalid level only features whose "lvl" is INVALID_INTEGER pass. Otherwise level 2, for
   * example, keeps features with "lvl" 2 or INVALID_INTEGER.
   */
  fun buildLevelFilter(level: Int): Expression =
    Expression.get("lvl").let { levelExpression ->
      val invalidLevelExpression = Expression.eq(levelExpression, Expression.literal(PositioningTypes.INVALID_INTEGER))

      if (level == PositioningTypes.INVALID_INTEGER) invalidLevelExpression
      else Expression.any(
        Expression.eq(Expression.get("lvl"), Expression.literal(level)),
        invalidLevelExpression
      )
    }
}
