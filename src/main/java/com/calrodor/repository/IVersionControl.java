package com.calrodor.repository;

import java.util.List;

/**
 * Updates the solution from version control.
 */
public interface IVersionControl
{
  /**
   * @return the error messages; an empty list means success
   */
  List doUpdateSolutionRepository();
}
