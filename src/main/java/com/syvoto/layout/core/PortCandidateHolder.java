/*
 * Holds one PortCandidateProvider and exposes it as the anchor of this holder; getAnchor returns
 * null until setCandidateProvider is called.
 */
package com.syvoto.layout.core;

import com.syvoto.annotations.Internal;

/**
 * Holder class for a {@link PortCandidateProvider}.
 */
@Deprecated
@Internal
public class PortCandidateHolder extends DataHolder implements Anchorable {

   private PortCandidateProvider candidateProvider;

   /**
    * Returns the {@link PortCandidateProvider} of this instance.
    * @return port candidate provider instance for this holders.
    */
   @Override
   public PortCandidateProvider getAnchor() {
      return candidateProvider;
   }

   /**
    * Sets the candidate {@link PortCandidateProvider instance}.
    * @param candidateProvider  A provider to fill this holder with.
    */
   public void setCandidateProvider(PortCandidateProvider candidateProvider) {
      // Replaces any earlier provider; null is accepted and makes getAnchor return null again.
      this.candidateProvider = candidateProvider;
   }
}
