/*
 * Carries a live-tracking status and one cheer's sender, message and source, where CheerBron takes
 * a BRON_ value. Cheers nests further LiveModel entries of the same shape.
 */
package nl.sybelix.common.api.models;

import java.util.List;

public class LiveModel {
   public static final int BRON_WEBSITE = 0;
   public static final int BRON_FACEBOOK = 1;
   public static final int BRON_TWITTER = 2;
   public int LiveTrackId;
   public boolean Ok;
   public String status;
   public int PlayCheerSoundId;
   public String CheerFrom;
   public String CheerMessage;
   public int CheerBron;
   public String CheerOn;
   public boolean HasCheer;
   public List<LiveModel> Cheers;

   public boolean IsFacebookLike() {
      // True only for a non-null message that contains "Like", matched case-sensitively, and whose
      // source is BRON_FACEBOOK.
      return CheerMessage != null && CheerMessage.contains("Like") && CheerBron == BRON_FACEBOOK;
   }
}
