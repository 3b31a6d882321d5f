/*
 * Record metadata group, built by adding child nodes through the group builder.
 */
package com.dortaria.diffusion.client.content.metadata;

public interface MRecord extends MGroup {

   public interface Builder extends MGroup.Builder<MRecord, Builder> {

   }
}
