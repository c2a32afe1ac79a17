/*
 * Declares no members, so classes implementing it gain no methods from it.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

public interface MultiSelect
{
}
