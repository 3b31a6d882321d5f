package com.dortaria.diffusion;

/**
 * Maintains instance VM state.
 */
public enum DiffusionVM {
		/** Singleton*/
		INSTANCE;

		/**
		 * One flag for the whole VM, held by the enum singleton; false until setAsIntrospector is
		 * called.
		 */
		private boolean thisIsIntrospector = false;

		/** @return true iff this VM is used as an introspector.
		 */
		@Deprecated
		public boolean isIntrospector() {
				return thisIsIntrospector;
		}

		/**
		 * Set the VMs introspector status.
		 *
		 * @param value true if this VM is used as an introspector
		 */
		public void setAsIntrospector(boolean value) {
				thisIsIntrospector = value;
		}
}
