/**
 * Translates raw key codes into the game's action codes through mapKeyCode, using public static
 * tables that list the codes bound to each action. The tables are mutable arrays, so rebinding a
 * key at run time changes the mapping. mapKeyCode scans the tables in a fixed order and returns
 * the result for the first table that holds the key, or 0 when none does.
 */
public final class KeyMapper{
	 /**
	  * Each action holds an array of codes, so one action can be bound to several keys, and
	  * mapKeyCode tests every entry.
	  */
	 public static short[] upKeys = {-1};
	 public static short[] downKeys = {-2};
	 public static short[] leftKeys = {-3};
	 public static short[] rightKeys = {-4};
	 public static short[] fireKeys = {-5};
	 public static short[] leftSoftKeys = {-6};
	 public static short[] rightSoftKeys = {-7};
	 /**
	  * Indexed by digit: digitKeys[d] holds the codes for digit d, and mapKeyCode picks its result
	  * from that index, not from the stored value.
	  */
	 public static short[][] digitKeys = {{48},{49},{50},{51},{52},{53},{54},{55},{56},{57}};
	 public static short[] starKey = {42};
	 public static short[] hashKey = {35};
	 //按钮专用键
	 public static short extraKeyA=998, extraKeyB=999;
		
		/**
		 * The fire table is scanned first and the digit tables last, so a code bound in two tables
		 * takes the result of the earlier one. Up, down, left, right and fire give 1, 6, 2, 5 and
		 * 8.
		 */
		public static int mapKeyCode(int keyCode){
			int i;
				for(i = 0; i < fireKeys.length; ++i) {
		         if(keyCode == fireKeys[i]) {
		            return 8;
		         }
		      }

		      for(i = 0; i < upKeys.length; ++i) {
		         if(keyCode == upKeys[i]) {
		            return 1;
		         }
		      }

		      for(i = 0; i < downKeys.length; ++i) {
		         if(keyCode == downKeys[i]) {
		            return 6;
		         }
		      }

		      for(i = 0; i < leftKeys.length; ++i) {
		         if(keyCode == leftKeys[i]) {
		            return 2;
		         }
		      }

		      for(i = 0; i < rightKeys.length; ++i) {
		         if(keyCode == rightKeys[i]) {
		            return 5;
		         }
		      }

		      for(i = 0; i < leftSoftKeys.length; ++i) {
		         if(keyCode == leftSoftKeys[i]) {
		        	 // The left and right soft keys map to the button-only codes 998 and 999, not to
		        	 // game actions.
		        	 return extraKeyA;
		         }
		      }

		      for(i = 0; i < rightSoftKeys.length; ++i) {
		         if(keyCode == rightSoftKeys[i]) {
		        	 return extraKeyB;
		         }
		      }

		      for(i = 0; i < starKey.length; ++i) {
		         if(keyCode == starKey[i]) {
		            return 42;
		         }
		      }

		      for(i = 0; i < hashKey.length; ++i) {
		         if(keyCode == hashKey[i]) {
		            return 35;
		         }
		      }

		      // The digit keys double as a keypad: 2, 4, 6 and 8 return the same codes as
		      // up, left, right and down (1, 2, 5, 6), and 5 returns the fire code 8. Digits 0, 1, 3, 7 and
		      // 9 keep their character codes. For example, key '4' (52) returns 2.
		      for(i = 0; i < digitKeys.length; ++i) {
		         for(int j = 0; j < digitKeys[i].length; ++j) {
		            if(digitKeys[i][j] == keyCode) {
		               if(i == 0) {
		                  return 48;
		               }

		               if(i == 1) {
		                  return 49;
		               }

		               if(i == 2) {
		                  return 1;
		               }

		               if(i == 3) {
		                  return 51;
		               }

		               if(i == 4) {
		                  return 2;
		               }

		               if(i == 5) {
		                  return 8;
		               }

		               if(i == 6) {
		                  return 5;
		               }

		               if(i == 7) {
		                  return 55;
		               }

		               if(i == 8) {
		                  return 6;
		               }

		               if(i == 9) {
		                  return 57;
		               }
		            }
		         }
		      }
		// Unbound codes fall through every loop and give 0.
		return 0;
      }
}
