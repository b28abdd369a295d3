import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {

	private static MIDlet		midlet;

	// MIDlet flow
	private static boolean loaded, dirty, active = true;

	// Game logic
	private static boolean[]	keyPressed = new boolean[20];
	private static boolean		visible = true, gameOver, debugMode = false, active2 = true;

	private static int[] counters = new int[5];
	private static Random random = new Random();


	// Resources
	private static int[]		levelIds;
	private static short[]		spriteRanges;
	private static short[]		frameOffsets;
	private static String[]		texts;
	private static String[][]	menuItems;
	private static int[]		highScores;
	private static int			menuIndex;

	// Graphics
	private static Image		background;

	private static short[]		collisionMap;
	private static int[]		levelData;
	private static short[][][]	animations;
	private static GameData		gameData;
	private static String[]		menuItems2;
	private static String[]		menuItems3;

	// Stages
	private static final int FIXED_POINT_NUMBER = 10;

	private static Player[]	players;		// Simple audio player
	private static boolean[]	playerFlags;
	private static int[]		playerStats;
	private static int[]		focusSprite;
	private static int[]		actorDefs;
	private static int			pathLength;
	private static boolean		chasing;
	private static int			chaseTimer;
	private static int			ammo;
	private static String		statusText;
	private static int			coins;
	private static int			combo;
	private static int			badKarma;
	private static int			bonusKarma;
	private static byte[]		buffer;
	private static boolean		fadeOut;
	private static int[]		cooldowns2;
	private static boolean		bonusUnlocked;
	private static int			angleIndex;
	private static Vector		eventQueue;
	private static String		currentText;
	private static StringBuffer	textBuffer;
	private static short		offsetX;
	private static short		offsetY;
	private static short		offsetStep;
	private static short[]		offsets;
	private static int[][]		actorStats;
	private static int[][]		entities;
	private static boolean		tutorialDone;
	private static int[][]		animTable2;
	private static boolean[]	boxHit;


	private static void checkTarget( int[] entity, int[] class_index_sovietre ) {
		if( 1 == entity[ 20 ] ) return;
		if( -1 == entity[ 18 ] ) return;

		// Chebyshev distance in 16.16 units, so 5242880 (80 << 16) means 80 pixels on either axis.
		// Entities beyond that, or with no group, or with state 1 already set, are ignored.
		final int DISTANCE = Math.max( Math.abs( entity[ 0 ] - class_index_sovietre[ 0 ] ), Math.abs( entity[ 1 ] - class_index_sovietre[ 1 ] ) );
		if( DISTANCE > 5242880 ) {
			return;
		}

		// Same group: follow the other entity's own target instead
		int target = class_index_sovietre[ 14 ];
		// Index 14 holds an entity's own slot in entities. A same-group entity (equal index 18) is
		// not chased itself; its locked target in index 21 is used instead, and nothing happens
		// when it has none (-1).
		if( class_index_sovietre[ 18 ] == entity[ 18 ] ) {
			if( -1 == class_index_sovietre[ 21 ] ) {
				return;
			}

			target = class_index_sovietre[ 21 ];
		}

		int[] nearest = entities[ target ];
		tryMove( entity, nearest );
	}

	private static void tryMove( int[] entity, int[] class_index_sovietre ) {
		if( 1 == entity[ 20 ] ) return;
		if( 0 !=
		  ( entity[ 9 ] & 3 ) ) return;
		if( 9 == entity[ 16 ] ) return;

		// Follow the found entity
		followLeader( entity, class_index_sovietre );
	}

	private static void addStatusFlags( int[] actor ) {
		actor[ 9 ] |= 0x60;
	}

	private static void updateEntity( int[] actor, int scale ) {
		savePosition( actor );

		switch( actor[ 16 ] ) {
			case 0:
			case 1:
			case 3:
				// Stop
				actor[ 11 ]	= 0;

				break;
		}

		// Update physics
		applyMovement( actor, scale );
	}

	private static void drawEntity( int[] entity, Graphics g ) {
		// Get frame data to draw current spite sequence
		short[][] frames = animations[ actorStats[ entity[ 8 ] ][ 1 ] ];

		// Draw sprite image
		drawSprite( g, frames[ wrapAngleIndex( entity[ 3 ], frames.length, false ) ][ 0 ], entity[ 0 ] >> 16, entity[ 1 ] >> 16 );

		// Show hidden elements
		if( 0 != ( entity[ 9 ] & 2 ) ) {

			short[] subSet;
			int animLoopTimer = entity[ 17 ];
			// The overlay plays once over 1000 ms of index 17. For example, 8 frames at 500 ms
			// shows frame 4. The modulo keeps exactly 1000 in range, and past 1000 the overlay is
			// switched off.
			drawSprite( g, ( subSet = animations[ 29 ][ 0 ] )[ ( animLoopTimer * subSet.length / 1000 ) % subSet.length], entity[ 0 ] >> 16, entity[ 1 ] >> 16 );

			// Show animation and object tab interchangeably
			if( 1000 < animLoopTimer ) setHidden( entity, false );
		}
	}

	private static void savePosition( int[] entity ) {
		// Keep previous position for further processing
		entity[ 4 ]	= entity[ 0 ];
		entity[ 5 ]	= entity[ 1 ];
		entity[ 6 ]	= entity[ 3 ];
	}

	/**
	 * The duration is in milliseconds and ">> 10" divides by 1024, so rates are per 1024 ms.
	 * Braking is twice as fast as speeding up. For example, 16 ms of speeding up adds 16 * 6553600
	 * >> 10 = 102400 (1.5625 in 16.16). The product duration * 13107200 fits in an int only while
	 * duration stays at or below 163.
	 */
	private static void applyMovement( int[] entity, int duration ) {
		// Check movement acceleration
		int speed	= entity[ 10 ];

		// Math.max and Math.min clamp at the target speed in index 11, so a long frame never
		// overshoots it.
		if( speed > entity[ 11 ] ) {
			speed = Math.max( entity[ 11 ], speed - ( duration * 13107200 >> FIXED_POINT_NUMBER ) );
		} else if( speed < entity[ 11 ] ) {
			speed = Math.min( entity[ 11 ], speed + ( duration * 6553600 >> FIXED_POINT_NUMBER ) );
		}

		entity[ 10 ] = speed;

		// No movement
		boolean	move = ( 0 != ( entity[ 10 ] ) );
		if( ! move ) return;

		// Calculate step distance
		int angle = entity[ 3 ];
		// At 3276800 and 16 ms the step is 51200, about 0.78 pixel. The x axis uses the angle
		// shifted by a quarter turn, which makes it the cosine.
		speed = ( entity[ 10 ] * duration ) >> FIXED_POINT_NUMBER;

		entity[ 0 ] +=  fixedMul( speed, fixedSin( angle + 102944 ) ); // quarter turn (PI / 2 in 16.16)
		entity[ 1 ] += fixedMul( speed, fixedSin( angle ) );

		syncLastPosition( entity );
	}

	/**
	 * Turns at most 0x40000 per 1024 ms toward targetAngle, and never past it. For example, 16 ms
	 * gives 4096. It returns false only when already aligned, and updateAi2 uses that to switch to
	 * full speed.
	 */
	private static boolean turnTowards( int[] entity, int durationMillis, int targetAngle ) {
		int threshold,
			acceleration,
			currentAngle = entity[ 3 ],
			diff = angleDiff( currentAngle, targetAngle );

		// Try to get the shortest path rotating by angle
		if( diff < 0 ) {
			acceleration = 0x40000 * durationMillis >> FIXED_POINT_NUMBER;
			threshold = Math.min( acceleration, -diff );
			currentAngle += threshold;
		} else if( diff > 0 ) {
			acceleration = 0x40000 * durationMillis >> FIXED_POINT_NUMBER;
			threshold = Math.min( acceleration, diff );
			currentAngle -= threshold;
		} else {
			// Directions match, no need to rotate
			return false;
		}

		// Keep the direction inside a full turn (2 * PI in 16.16)
		currentAngle = floorMod( currentAngle, 411776 );
		entity[ 3 ] = currentAngle;
		return true;
	}

	/**
	 * Tries four compass points around obj. The gap is first obj's stat 4 plus entity's stat 3,
	 * then both stat 3 values. The entity is moved to each candidate while testing and stays at
	 * the last one tried, even on failure. A spot counts as free when findNeighbour finds nothing.
	 */
	private static boolean findFreeSpot( int[] obj, int[] entity, int[] outPos ) {
		int length, limit,
			distance = actorStats[ entity[ 8 ] ][ 3 ];
		int x, y;
		for( int i = 0; i < 2; ++i )
		{
			length = 0;
			switch( i )
			{
				case 0:
					limit = actorStats[ obj[ 8 ] ][ 4 ] + distance;
					length = limit;
				break;
				case 1:
					limit = actorStats[ obj[ 8 ] ][ 3 ] + distance;
					length = limit;
				break;
			}

			for( int j = 0; j < 4; ++j ) {
				x = obj[ 0 ];
				y = obj[ 1 ];
				switch( j ) {
					case 0: x += length; break;
					case 1: y += length; break;
					case 2: x -= length; break;
					case 3: y -= length; break;
				}

				// Try to occupy the position
				entity[ 0 ] = x;
				entity[ 1 ] = y;

				if( null == findNeighbour( entity, 64, 1 ) ) {
					outPos[ 0 ] = x;
					outPos[ 1 ] = y;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Mode 0 and type 11 never shoot. Type 12 draws objects of type 6, every other type draws type
	 * 4.
	 */
	private static int[] acquireBullet( int[] sov ) {
		if( 0 == sov[ 16 ] ) return null;

		// Get bullet type
		switch( sov[ 7 ] ) {
			case 11: return null;

			default: return findObjectByType( 12 == sov[ 7 ] ? 6 : 4 );
		}
	}

	private static void prepareAttack( int[] bullet, int[] dst ) {
		if( null == bullet ) return;

		resetSprite( bullet );
		setPosition( bullet, dst[ 0 ], dst[ 1 ] );
		setHidden( bullet, true );

		// Type-6 bullets start on animation 0, all others on 2.
		setAnimation( bullet, 6 == bullet[ 7 ] ? 0 : 2 );
	}

	/**
	 * pathLength stays within 0..limit, and limit is 5, or 6 when flag 0x200 is set, so actorDefs
	 * needs at least limit + 1 entries. While busy both steps report true without moving.
	 */
	private static boolean advanceStep() {
		if( isBusy() ) return true;

		int limit = 0 == ( focusSprite[ 9 ] & 0x200 ) ? 5 : 6;

		// Calculate next path value
		int index = pathLength;
		if( index < limit )
		{
			pathLength = ++index;

			// Display next node on the list
			focusSprite[ 11 ] = actorDefs[ index ];
			chasing = false;
			return true;
		}

		return false;
	}

	private static boolean retreatStep() {
		if( isBusy() ) return true;

		int index = pathLength;
		if( index > 0 )
		{
			pathLength = --index;

			// Display next node on the list
			focusSprite[ 11 ] = actorDefs[ index ];
			// Stepping back down to 0 starts a single chase: a 1000 ms timer and a half turn
			// stored in ammo. advanceStep clears chasing again.
			if( !chasing && 0 == pathLength ) {
				chasing = true;
				chaseTimer = 1000;
				ammo = 205888; // PI in 16.16
			}

			return true;
		}

		return false;
	}

	/**
	 * Busy only once a started chase has let its timer run down to 0.
	 */
	private static boolean isBusy() {
		return ( chasing && chaseTimer == 0 );
	}

	private static void updateAi2( int[] actor, int durationMillis ) {
		savePosition( actor );

		switch( actor[ 16 ] ) {
			case 0:
			case 1:
			case 3:
				// Stop
				actor[ 11 ]	= 0;

				break;
			case 2:
				// Stop
				actor[ 11 ]	= 0;

				// Try to lock and pursue the target
				int desiredAngle = angleFor( actor[ 0 ], actor[ 1 ] );
				if( Integer.MIN_VALUE != desiredAngle ) {
					// The way ahead is free
					if( canReach( actor, actor[ 3 ] ) ) {
						// Accelerate
						actor[ 11 ]	= 1638400;

						// Aim target; full speed once aligned
						if( ! turnTowards( actor, durationMillis, desiredAngle ) ) {
							actor[ 11 ]	= 3276800;
						}

						// Store lock angle just in case
						actor[ 19 ] = angleIndex;
					}
				}

				break;
		}

		// Update physics
		applyMovement( actor, durationMillis );
	}

	private static boolean canReach( int[] entity, int angle ) {
		// Check possible collisions
		int distance = actorStats[ entity[ 8 ] ][ 3 ] >> 2;
		int x = entity[ 0 ] + fixedMul( distance, fixedSin( angle + 102944 ) );
		int y = entity[ 1 ] + fixedMul( distance, fixedSin( angle ) );
		return canPlaceAt( entity, x, y );
	}

	private static void markDestroyed( int[] actor ) {
		actor[ 9 ] |= 0x60;
		setHidden( actor, false );
	}

	/**
	 * Index 20 is the hunting state: 0 searches, 1 chases the entity whose slot is in index 21,
	 * with -1 meaning none. Modes 0 and 3 skip AI and only run locomotion.
	 */
	private static void updateBehavior( int[] actor, int durationMillis ) {
		int state, mode;

		// Update AI
		if( 3 == ( mode = actor[ 16 ] ) ||
			0 == mode ) {
			// Update locomotion
			updateEntity( actor, durationMillis );
			return;
		}

		switch( state = actor[ 20 ] ) {
			case 0:
				// Search for target
				updateAi2( actor, durationMillis );

				int[] close = getActiveObjects();
				if( close[ 18 ] == actor[ 18 ] ) break;

				// A nonzero value in bits 0..1 of index 9 marks an entity that can no longer be
				// targeted. The same test drops a locked target below. 0x1e0000 is 30 << 16.
				if( 0 == ( close[ 9 ] & 3 ) &&
					0 != findThreshold( actor[ 18 ] ) ) {
					// Start hunting
					setTarget( actor, close, 0x1e0000 );
				}

				break;
			case 1:
				// Check for locked entity state
				if( -1 == actor[ 21 ] || 0 != ( entities[ actor[ 21 ] ][ 9 ] & 3 ) ) {
					// Clear existing target
					actor[ 20 ]	= 0;
					actor[ 21 ]	= -1;
					actor[ 9 ]	&= ~0x10000;

					break;
				}

				int[] aim = entities[ actor[ 21 ] ];
				int distance = chebyshevDistance( actor, aim );

				// Save position in case of collision
				savePosition( actor );

				switch( actor[ 16 ] ) {
					case 0: case 3:
						// Stop
						actor[ 11 ]	= 0;
						break;
					case 1:
						// Stop
						actor[ 11 ]	= 0;

						// Target out of range
						if( actor[ 19 ] < distance ) {
							setAnimation( actor, 2 );
							break;
						}

						// Check for cooldown between attacks
						if( actor[ 17 ] < 1000 ) break;

						int[] bullet;
						if( ( bullet = acquireBullet( actor ) ) != null ) {
							// playerStats is reused as scratch output for the spawn spot.
							if( findFreeSpot( actor, bullet, playerStats ) ) {
								// Place
								prepareAttack( bullet, playerStats );

								// Send it to the target
								followLeader( bullet, entities[ actor[ 21 ] ] );
							}
						}

				                setAnimation( actor, 0 );
						break;
					case 2:
						// Stop
						actor[ 11 ]	= 0;

						// Not quite there yet
						if( distance < actor[ 19 ] ) {
							setAnimation( actor, 1 );
							break;
						}

						// Try to reach the target
						int angle = fixedAtan2( aim[ 0 ] - actor[ 0 ], aim[ 1 ] - actor[ 1 ] );
						if( Integer.MIN_VALUE != angle ) {
							// Accelerate
							actor[ 11 ]	= Math.max( 3276800, fixedMul( aim[ 10 ], 78643 ) );

							// Adjust speed if too fast
							actor[ 11 ] = Math.min( actor[ 11 ], animTable2[ actorStats[ actor[ 8 ] ][ 5 ] ][ 5 ] );

							// Aim target
							turnTowards( actor, durationMillis, angle );
						}

						break;
				}

				// Update physics
				applyMovement( actor, durationMillis );
				break;
		}
	}

	private static void setTarget( int[] hunter, int[] target, int distance ) {
		// Update status
		hunter[ 20 ]	= 1;
		hunter[ 21 ]	= target[ 14 ];
		hunter[ 19 ]	= distance;
                setAnimation( hunter, 2 );
	}

	/**
	 * Only a searching actor in modes 1 or 2 is retargeted; an actor already hunting keeps its
	 * lock.
	 */
	private static void updateTargetLock( int[] hunter, int[] target ) {
		// Detect NON-HUNTING states
		int	state = hunter[ 20 ],
			mode = hunter[ 16 ];
		if( 3 == mode ||
			0 == mode ||
			1 == state ) return;

		setTarget( hunter, target, 0x1e0000 );
	}


	/**
	 * Resets player stats
	 */
	private static void resetStats() {
                combo = 0;
                badKarma = 0;
                bonusKarma = 0;
        }

	/**
	 * Adds cash to player balance
	 */
	private static void addCash( int ammount ) {

                // The message shows the signed amount before clamping. Only gains add to badKarma,
                // and the balance never ends below 0.
                coins += ammount;

                addMessage( ( ( 0 > ammount ) ? "-" : "" ) + "$" + Math.abs( ammount ) );
                if( 0 < ammount ) {
                    badKarma += ammount;
                }

                coins = Math.max( coins, 0 );
	}

	// --------------------------------------------
	// -------------------- QUESTS ----------------
	// --------------------------------------------
        private static int[][] actionQueue;

	/**
	 * Column 0 is the quest state and starts at 0. Column 1 indexes texts. States: 1 reset, 2
	 * active, 4 finished.
	 */
	private static void loadQuests( DataInputStream file ) throws IOException {

		actionQueue = new int[ file.readShort() ][ 3 ];

		// Read quest data
		for ( int i = 0; i < actionQueue.length; i++ ) {

			actionQueue[ i ][ 1 ] = file.readInt();
			actionQueue[ i ][ 2 ] = file.readInt();
		}

		new StringBuffer().append( "Quests loaded: ").append( actionQueue.length ).toString();

	}

        private static int currentSlot;
	
	private static boolean activateQuest( int questIndex ) {

		// Active and finished quests are refused, so re-activating an active quest needs
		// resetQuest first.
		if( actionQueue[ questIndex ][ 0 ] >= 2 ) {
			return false;
		}
				
		new StringBuffer().append( "Quest Activated: " ).append( texts[ actionQueue[ questIndex ][ 1 ] ] ).append( " #" ).append( questIndex ).toString();

		actionQueue[ questIndex ][ 0 ] = 2;
		
		startQuest( questIndex );
		
		return true;
	}
	
	private static boolean resetQuest( int questIndex ) {

		if( !isQuestInProgress( questIndex ) ) {
			return false;
		}

		new StringBuffer().append( "Quest Reseted: " ).append( texts[ actionQueue[ questIndex ][ 1 ] ] ).append( "#" ).append( questIndex ).toString();

		actionQueue[ questIndex ][ 0 ] = 1;
		return true;
	}

	/**
	 * Any state above 1 counts, which includes finished (4). That lets resetQuest reopen a
	 * finished quest, and lets refreshQuests run both startQuest and completeQuest for it.
	 */
	private static boolean isQuestInProgress( int questIndex ) {

		if( 1 < actionQueue[ questIndex ][ 0 ] ) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isQuestFinished( int questIndex ) {
		if( 4 == actionQueue[ questIndex ][ 0 ] ) {
			return true;
		} else {
			return false;
		}
	}

        private static int activeIndex;
	/**
	 * Returns the first quest in state 2, or -1 if none.
	 */
	private static int findActiveQuest() {

		for( int i = 0; i < actionQueue.length; i++ ) {
			if( actionQueue[ i ][ 0 ] == 2 ) {
				return i;
			}
		}

		return -1;
	}

	private static int comboCount;
        private static boolean bossAlive;

	private static void refreshQuests() {

		// fadeOut stays set only while the level's quest entities are being rebuilt.
		fadeOut = true;

		for( int i = 0; i < cooldowns2.length; i++ ) {
			cooldowns2[ i ] = 0;
		}

		// Reset the entities of each quest of the current level
		for( int i = 0; i < actionQueue.length; i++ ) {
			switch( activeIndex ) {
			case 0: {
				switch( i ) {
				case 1: {
					processEntity( 7, false );
					addEntityFlags( 7, 4096 );
					processEntity( 12, false );
					processEntity( 13, false );
				} break;
				case 3: {
					processEntity( 7, false );
				} break;
				case 4: {
					processEntity( 25, false );
					processEntity( 12, false );
					processEntity( 13, false );
					processEntity( 19, false );
					processEntity( 20, false );
					processEntity( 7, false );
				} break;
				case 5: {
					processEntity( 30, false );
					processEntity( 31, false );
					processEntity( 12, false );
					processEntity( 13, false );
					processEntity( 19, false );
					processEntity( 20, false );
					processEntity( 7, false );
				} break;
				}
			} break;
			case 1: {
				switch( i ) {
				case 8: {
					processEntity( 7, false );
					processEntity( 12, false );
					processEntity( 14, false );
					processEntity( 13, false );
				} break;
				case 9: {
					processEntity( 7, false );
					processEntity( 12, false );
					processEntity( 14, false );
					processEntity( 13, false );
					processEntity( 16, false );
					processEntity( 18, false );
					processEntity( 20, false );
				} break;
				case 10: {
					processEntity( 7, false );
				} break;
				case 11: {
					processEntity( 28, false );
				} break;
				}
			} break;
			}
		}
		
		// Detectar quests 'completadas'
		// Activar automaticamente las InProgress (al Re-Iniciar nivel)
		for( int i = 0; i < actionQueue.length; i++ ) {
			if( isQuestInProgress( i ) ) {
				// Setup objectives
				startQuest( i );
			}
			if( isQuestFinished( i ) ) {
				// Ativar objectivos adicionales
				completeQuest( i );
			}
		}

		// Starting quest of each level
		switch( activeIndex ) {
		case 0: {
			tutorialDone = false;
			if( !isQuestFinished( 0 ) && !isQuestInProgress( 0 ) ) {
				// The opening quest of level 0 depends on bonusUnlocked.
				int populateIndex = ( bonusUnlocked ) ? 0 : 1;

				activateQuest( populateIndex );
			}
		} break;

		case 1: {
			if( isQuestFinished( 6 ) ) {
				activateQuest( 7 );
			}
		} break;
		}
		
		fadeOut = false;
	}

	private static void advanceQuest( int questIndex ) {
		switch( activeIndex ) {
		case 0: {
			switch( questIndex ) {
			case 0: {
				applyKarma( false );
			} break;
			case 1: {
				applyKarma( false );
				processEntity( 12, false );
				processEntity( 13, false );
				processEntity( 7, false );
			} break;
			case 2: {
				applyKarma( false );
				processEntity( 19, false );
				processEntity( 20, false );
				processEntity( 7, false );
				boxHit[ 8 ] = false;

				if( !hasEntityFlag( 0, 2 ) ) {
					initViewport( 0, 836, 594, 3000 );
				}
			} break;
			case 3: {
				applyKarma( false );
				removeEntityFlags( 12, 4 );
				removeEntityFlags( 13, 4 );
				removeEntityFlags( 19, 4 );
			} break;
			case 4: {
				applyKarma( false );
				processEntity( 12, false );
				processEntity( 13, false );
				processEntity( 19, false );
				processEntity( 20, false );
				processEntity( 7, false );
				
				if( !hasEntityFlag( 0, 2 ) ) {
					initViewport( 0, 836, 594, 3000 );
				}
			} break;
			case 5: {
				applyKarma( false );
				processEntity( 30, false );
				processEntity( 31, false );
				processEntity( 12, false );
				processEntity( 13, false );
				processEntity( 19, false );
				processEntity( 20, false );
				processEntity( 7, false );
			} break;
			case 6: {
				applyKarma( false );
			} break;
			}
		} break;
		case 1: {
			switch( questIndex ) {
			case 7: {
				applyKarma( false );
			} break;
			case 8: {
				applyKarma( false );
				processEntity( 7, false );
				processEntity( 12, false );
				processEntity( 14, false );
				processEntity( 13, false );
			} break;
			case 9: {
				applyKarma( false );
				processEntity( 7, false );
				processEntity( 14, false );
				processEntity( 13, false );
				processEntity( 16, false );
				processEntity( 18, false );
				processEntity( 20, false );
			} break;
			case 10: {
				applyKarma( false );
				processEntity( 7, false );
				processEntity( 16, false );
				processEntity( 14, false );
				processEntity( 13, false );
			} break;
			case 11: {
				applyKarma( false );
				processEntity( 16, false );
				processEntity( 18, false );
				processEntity( 14, false );
				processEntity( 13, false );
			} break;
			}
		} break;
		}

		// Nothing is re-activated while the active object is in mode 3.
		if( 3 == getActiveObjects()[ 16 ] ) return;

		// Cambio automatico de objetivo
		resetQuest( questIndex );
		activateQuest( questIndex );
	}
                
	private static void startQuest( int questIndex ) {
		switch( activeIndex ) {
		case 0: {
			switch( questIndex ) {
			case 0: {
				if( !isQuestFinished( 0 ) ) {
					setTimer( 1, 2000 );
				}
			} break;
			case 1: {
				if( !isQuestFinished( 1 ) ) {
					setTimer( 1, 2000 );
					comboCount = 0;
				}
			} break;
			case 2: {
				bossAlive = true;
				comboCount = 0;
				if( !isQuestFinished( 2 ) ) {
					setTimer( 1, 4000 );
				}
			} break;
			case 3: {
				comboCount = 0;
				if( !isQuestFinished( 3 ) ) {
					setTimer( 1, 2000 );
				}
			} break;
			case 4: {
				comboCount = 0;
				if( !isQuestFinished( 4 ) ) {
					setTimer( 1, 4000 );
				}
			} break;
			case 5: {
				comboCount = 0;
				if( !isQuestFinished( 5 ) ) {
					setTimer( 1, 3000 );
				}
			} break;
			case 6: {
				comboCount = 0;
				if( !isQuestFinished( 6 ) ) {
					setTimer( 1, 2000 );
				}
			} break;
			}
		} break;
		case 1: {
			switch( questIndex ) {
			case 7: {
				comboCount = 0;
				if( !isQuestFinished( 7 ) ) {
					setTimer( 1, 1000 );
				}
			} break;
			case 8: {
				comboCount = 0;
				if( !isQuestFinished( 8 ) ) {
					setTimer( 1, 2000 );
				}
			} break;
			// Quests 9 and 10 route entity 7 instead of starting a timer.
			case 9: {
				comboCount = 0;
				if( !isQuestFinished( 9 ) ) {
					processEntity( 7, true );
					setRoute( 7, 0 );
					addEntityFlags( 7, 4100 );
				}
			} break;
			case 10: {
				comboCount = 0;
				if( !isQuestFinished( 10 ) ) {
					moveEntityTo( 7, 639, 800 );
					setRoute( 7, 0 );
					addEntityFlags( 7, 4 );
				}
			} break;
			case 11: {
				comboCount = 0;
				if( !isQuestFinished( 11 ) ) {
					cooldowns2[ 1 ] = 0;
					setTimer( 0, 2000 );
				}
			} break;
			}
		} break;
		}
	}

	/**
	 * Each finished quest opens the next one. Quest 11 ends level 1 through startTransition. A
	 * currentSlot of -1 means no slot flag to clear.
	 */
	private static void completeQuest( int questIndex ) {
		switch( activeIndex ) {
		case 0: {
			switch( questIndex ) {
			case 0: {
				loadEntryStrings( 2 );
				if ( currentSlot != -1 )
					removeEntityFlags( currentSlot, 256 );
				activateQuest( 1 );
			} break;
			case 1: {
				if ( currentSlot != -1 )
					removeEntityFlags( currentSlot, 256 );
				activateQuest( 2 );
				processEntity( 7, false );
			} break;
			case 2: {
				if ( currentSlot != -1 )
					removeEntityFlags( currentSlot, 256 );
				processEntity( 7, false );
				activateQuest( 3 );
			} break;
			case 3: {
				if ( currentSlot != -1 )
					removeEntityFlags( currentSlot, 256 );
				activateQuest( 4 );
			} break;
			case 4: {
				applyKarma( true );
				activateQuest( 5 );
				processEntity( 7, false );
			} break;
			case 5: {
				applyKarma( true );

				activateQuest( 6 );
			} break;
			}
		} break;
		case 1: {
			switch( questIndex ) {
			case 7: {
				activateQuest( 8 );
			} break;
			case 8: {
				if ( currentSlot != -1 )
					removeEntityFlags( currentSlot, 256 );
				processEntity( 7, false );
				activateQuest( 9 );
			} break;
			case 9: {
				if ( currentSlot != -1 )
					removeEntityFlags( currentSlot, 256 );
				processEntity( 7, false );
				activateQuest( 10 );
			} break;
			case 10: {
				if ( currentSlot != -1 )
					removeEntityFlags( currentSlot, 256 );
				processEntity( 7, false );
				activateQuest( 11 );
			} break;
			case 11: {
				if ( currentSlot != -1 )
					removeEntityFlags( currentSlot, 256 );
				processEntity( 7, false );

				startTransition( true );
			} break;
			}
		} break;
		}
	}

}
