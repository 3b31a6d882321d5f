/*
 * Metadata group node for the whole content, built through the shared group builder.
 */
package com.dortaria.diffusion.client.content.metadata;

public interface MContent extends MGroup {

   public interface Builder extends MGroup.Builder<MContent, Builder> {

   }

}
