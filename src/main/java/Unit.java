/*
 * Models a character that walks and digs on a GameMap of 28-pixel tiles, driven by move for input
 * and update for elapsed time. move reads the tile one step in the pressed direction and either
 * starts a walk (state 1), starts a dig (state 2), shows a target marker or refuses, and returns a
 * code to the caller. update advances the animations, interpolates walking over 500 ms, applies
 * dig cracks and spawns effects. It also switches to a state queued in mNextState once the current
 * animation finishes. Every state change goes through setState, which reselects the animation and
 * resets mTime. Carried gold is counted in mDigCount and capped by carryLimits at the current
 * capacity level.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit
{
    /**
     * Order matters here: loadAnimations must run before setState(0), because setState calls
     * selectAnimation, which indexes mAnimations, and mbFacingRight is set first so state 0 picks
     * the right-facing idle slot.
     */
    public Unit( GameMap scrollingMap, boolean playerUnit )
    {
        mScrollingMap = scrollingMap;
        mbIsPlayer = playerUnit;
        loadAnimations();
        mbFacingRight = true;
        mDigTime = -1;
        mCurrentAnimation = 0;
        setState( 0 );
        mTime = 0;
        mbEnabled = true;
        mbStateChanged = false;
        mDigCount = 0;
        mBonusScore = 0;
        // In these fields -1 means nothing is pending: no queued state, no result for update to
        // report, and no target marker.
        mNextState = -1;
        mOffsetY = 0;
        mResult = -1;
        // A negative pending bonus stays locked until a dig step negates it.
        mPendingBonus = -1;
        mTargetX = -1;
        mNumberOfTimesWaited = -1;
        mGoldCollected = false;
    }

    /**
     * Fills row 0 of the table with one sprite per frameIds entry, loading from last to first, and
     * makes that row the active set; row 1 keeps its 20 empty slots. The two indicator sprites are
     * loaded separately.
     */
    private void loadAnimations()
    {
        mAnimationsTable = new Sprite[2][20];
        for( int j = 0; j < 1; j++ )
        {
            mAnimationsTable[j] = new Sprite[frameIds.length];
        }
        for( int i = frameIds.length - 1; i >= 0; i-- )
        {
            mAnimationsTable[0][i] = SpriteLoader.getAnimation( frameIds[i] );
        }
        mAnimations = mAnimationsTable[0];
        mIndicatorVert = SpriteLoader.getAnimation( 0x4008e );
        mIndicatorHoriz = SpriteLoader.getAnimation( 0x4008f );
    }

    /**
     * Draws nothing while the unit is disabled; world pixel positions are turned into screen
     * positions by subtracting the scroll origin.
     */
    public void draw( Graphics g, int screenX, int screenY )
    {
        if( mbEnabled )
        {
            int tileType;
            // When the unit is idle or in state 3 on tile type 12, 13, 14, 26, 27 or 28, and the
            // stage is not 0, the vertical indicator is drawn on the tile to the right. For
            // example, mPixelX 70 is tile 2, so the indicator goes at x 84 minus screenX.
            if( ( mState == 0 || mState == 3 ) && ( ( tileType = getCurrentTileType() ) == 12 || tileType == 13
                    || tileType == 14 || tileType == 26 || tileType == 27 || tileType == 28 )
                    && GameScreen2.currentStage != 0 )
            {
                mIndicatorVert.draw( g, ( mPixelX / 28 + 1 ) * 28 - screenX, ( mPixelY / 28 ) * 28
                                     - screenY );
            }
            // The sprite is raised by mOffsetY, which grows up to 7 pixels on sliding tiles.
            mAnimations[mCurrentAnimation].draw( g, mPixelX - screenX, mPixelY - screenY - mOffsetY );
            if( mTargetX != -1 )
            {
                // A horizontal reticule is a red disc that fills the target tile; otherwise the
                // horizontal indicator animation plays there.
                if( mReticuleHorizontal )
                {
                    g.setColor( 0xff, 0, 0 );
                    g.fillArc( mTargetX * 28 - screenX, mTargetY * 28 - screenY, 28, 28, 0, 360 );
                }
                else
                {
                    mIndicatorHoriz.draw( g, mTargetX * 28 - screenX, mTargetY * 28 - screenY );
                }
            }
        }
    }

    /**
     * Advances the unit by delta milliseconds. It returns mResult and resets it to -1, so each
     * result is reported only once.
     */
    public int update( int delta, EffectManager effects,
                       UnitManager units )
    {
        int currentAnimFrame = mAnimations[mCurrentAnimation].getCurrentFrame();
        mAnimations[mCurrentAnimation].update( delta );
        // A frame number lower than before the update means the animation looped, which arms
        // mGenerateCell so one dig step runs per loop.
        if( currentAnimFrame > mAnimations[mCurrentAnimation].getCurrentFrame() )
        {
            mGenerateCell = true;
        }
        // The target marker clears itself: a reticule after 800 ms counted in
        // mNumberOfTimesWaited, the indicator when its animation finishes.
        if( mTargetX != -1 )
        {
            if( mReticuleHorizontal )
            {
                mNumberOfTimesWaited += delta;
                if( mNumberOfTimesWaited >= 800 )
                {
                    mNumberOfTimesWaited = 0;
                    mTargetX = -1;
                }
            }
            else
            {
                mIndicatorHoriz.update( delta );
                if( mIndicatorHoriz.isFinished() )
                {
                    mTargetX = -1;
                }
            }
        }
        mIndicatorVert.update( delta );
        if( mState == 2 )
        {
            if( mGenerateCell && mAnimations[mCurrentAnimation].getRect( 0 ) != null )
            {
                mGenerateCell = false;
                int anchorIndex = 0;
                // Counts the whole dig loops left; for example, mDigTime 1200 with a 400 ms
                // animation gives 3.
                int numberOfTimeToPlayAnimationLeft = mDigTime / mAnimations[mCurrentAnimation].getDuration();
                boolean timeToCrack = false;
                // A crack is due when less than one loop remains and a crack is left, or when half
                // the loops left is below the cracks left. For example, 3 loops and 2 cracks gives
                // 3 / 2 = 1, which is below 2.
                if( numberOfTimeToPlayAnimationLeft < 1 )
                {
                    if( mNumberOfCracksLeft >= 1 )
                    {
                        timeToCrack = true;
                    }
                }
                else if( mNumberOfCracksLeft > 1 )
                {
                    if( numberOfTimeToPlayAnimationLeft / 2 < mNumberOfCracksLeft )
                    {
                        timeToCrack = true;
                    }
                }
                // Animations with fewer than 3 frames crack on their last frame and always count
                // as a hit. A bonus locked by setPendingBonus is released here by flipping it
                // positive.
                if( mAnimations[mCurrentAnimation].getFrameCount() < 3 )
                {
                    if( mAnimations[mCurrentAnimation].getCurrentFrame() == mAnimations[mCurrentAnimation].getFrameCount() - 1 )
                    {
                        timeToCrack = true;
                        hit = true;
                        if( mPendingBonus < 0 )
                        {
                            mPendingBonus = -mPendingBonus;
                        }
                    }
                }
                // The dug cell's type is read once, before any crack is applied, and is then used
                // for the score and debris choices below.
                int digIndex = mnTileX + mnTileY * mScrollingMap.getColumns();
                int x = mScrollingMap.getTileType( digIndex );
                // tile beyond the dug one, in the digging direction
                int frontIndex = digIndex;
                // Direction 1 steps one column right, 3 one column left, 0 one row up and 2 one
                // row down. For example, with 20 columns, dig index 45 in direction 0 gives a
                // front index of 25.
                if( mDirection == 1 )
                {
                    frontIndex++;
                }
                else if( mDirection == 3 )
                {
                    frontIndex--;
                }
                else if( mDirection == 0 )
                {
                    frontIndex -= mScrollingMap.getColumns();
                }
                else if( mDirection == 2 )
                {
                    frontIndex += mScrollingMap.getColumns();
                }
                int sideIndex1, sideIndex2;
                // sideIndex1 and sideIndex2 are the two neighbours of frontIndex across the digging
                // direction.
                if( mDirection == 1 || mDirection == 3 )
                {
                    sideIndex1 = frontIndex - mScrollingMap.getColumns();
                    sideIndex2 = frontIndex + mScrollingMap.getColumns();
                }
                else
                {
                    sideIndex1 = frontIndex - 1;
                    sideIndex2 = frontIndex + 1;
                }
                // Coverage is read before activateTile runs below, so the checks after the final
                // crack see the values from before it.
                boolean frontCovered = mScrollingMap.isCovered( frontIndex );
                boolean side1Covered = mScrollingMap.isCovered( sideIndex1 );
                boolean side2Covered = mScrollingMap.isCovered( sideIndex2 );
                // Cracks need both a due crack and a hit. Only the last crack pays out: gold when
                // the tile holds an object and the carry limit allows it, otherwise 1000 or 2000
                // points for tile types 39 and 40.
                if( timeToCrack && hit )
                {
                    if( mNumberOfCracksLeft == 1 )
                    {
                        waitingForInputAfterHit = false;
                        if( mPendingBonus < 0 )
                        {
                            mPendingBonus = -mPendingBonus;
                        }
                        if( mScrollingMap.hasObject( digIndex ) && canDig() )
                        {
                            MineManager.getInstance().spendMoney( digIndex, 1 );
                            // A player unit flags gold for consumeGoldCollected; any other unit
                            // marks cash as pending and sends a particle from the tile centre
                            // toward the middle of the screen width.
                            if( mbIsPlayer )
                            {
                                mGoldCollected = true;
                            }
                            else
                            {
                                GameScreen.cashPending = true;
                                effects.spawnParticle( 15, mnTileX * 28 + 14, mnTileY * 28 + 14,
                                               Screen.getWidth() >> 1, Integer.MIN_VALUE, Screen
                                               .getHeight() );
                            }
                        }
                        else if( x == 39 )
                        {
                            effects.spawn( 12, mPixelX, mPixelY - getHeight() / 2, 1000 );
                            mBonusScore += 1000;
                        }
                        else if( x == 40 )
                        {
                            effects.spawn( 12, mPixelX, mPixelY - getHeight() / 2, 2000 );
                            mBonusScore += 2000;
                        }
                    }
                    mNumberOfCracksLeft--;
                    mScrollingMap.activateTile( mnTileX, mnTileY, effects );
                    // With no whole loop left, all remaining cracks are applied at once, one
                    // activateTile call per crack; for example, 3 cracks left means 3 more calls.
                    if( numberOfTimeToPlayAnimationLeft == 0 )
                    {
                        for( ; mNumberOfCracksLeft > 0; mScrollingMap.activateTile(
                                    mnTileX, mnTileY, effects ) )
                        {
                            mNumberOfCracksLeft--;
                        }

                    }
                }
                if( hit )
                {
                    // Effects start at the current frame's first anchor rectangle, offset from the
                    // unit's pixel position.
                    int effectX = mPixelX + mAnimations[mCurrentAnimation].getRect( anchorIndex ).x;
                    int effectY = mPixelY + mAnimations[mCurrentAnimation].getRect( anchorIndex ).y;
                    if( mScrollingMap.hasObject( digIndex ) )
                    {
                        effects.spawnParticle( 4, effectX, effectY, 0, Integer.MAX_VALUE, 0 );
                    }
                    if( mNumberOfCracksLeft == 0 )
                    {
                        waitingForInputAfterHit = false;
                        if( mPendingBonus < 0 )
                        {
                            mPendingBonus = -mPendingBonus;
                        }
                        boolean levelUp = true;
                        // A unit waiting on the broken tile is alerted and 500 points go to
                        // GameScreen.score; in that case no debris or burst is spawned.
                        if( units.isWaitingAt( mnTileX, mnTileY ) )
                        {
                            levelUp = false;
                            units.alertAt( mnTileX, mnTileY, mPixelX / 28 );
                            effects.spawn( 12, mPixelX, mPixelY - getHeight() /
                                           2, 500 );
                            GameScreen.score += 500;
                        }
                        if( levelUp )
                        {
                            // Tile types 30 and 57 end in a burst at the tile centre. Other types
                            // throw three debris particles of kind nextRandom() % 4 at one shared
                            // speed of 20 + nextRandom() % 80, negated when digging in direction
                            // 1.
                            if( x != 30 && x != 57 )
                            {
                                int debrisSpeed = 20 + GameTimer.nextRandom() % 80;
                                if( mDirection == 1 )
                                {
                                    debrisSpeed = -debrisSpeed;
                                }
                                effects.spawnParticle( 0 + GameTimer.nextRandom() % 4, effectX, effectY, debrisSpeed, Integer.MIN_VALUE, -200
                                               );
                                effects.spawnParticle( 0 + GameTimer.nextRandom() % 4, effectX, effectY, debrisSpeed, Integer.MIN_VALUE, -100
                                               );
                                effects.spawnParticle( 0 + GameTimer.nextRandom() % 4, effectX, effectY, debrisSpeed, Integer.MIN_VALUE, -50
                                               );
                            }
                            else
                            {
                                effects.spawnBurst( mnTileX * 28 + 14, mnTileY * 28 + 14 );
                            }
                        }
                        // If the dug cell is still not walkable and an uncovered tile of type 36
                        // or 37 lies in front or to either side, the unit enters state 7, which
                        // returns to state 0 when its animation ends.
                        if( !mScrollingMap.isWalkable( digIndex ) )
                        {
                            if( !frontCovered && ( mScrollingMap.getTileType( frontIndex ) == 36 || mScrollingMap.getTileType( frontIndex ) == 37 ) ||
                                    !side1Covered && ( mScrollingMap.getTileType( sideIndex1 ) == 36 || mScrollingMap.getTileType(
                                                 sideIndex1 ) == 37 ) || !side2Covered && ( mScrollingMap.getTileType( sideIndex2 ) == 36 || mScrollingMap
                                            .getTileType( sideIndex2 ) == 37 ) )
                            {
                                setState( 7 );
                            }
                        }
                    }
                    else
                    {
                        // Cracks that do not break the tile still throw the same three debris
                        // particles.
                        int debrisSpeed = 20 + GameTimer.nextRandom() % 80;
                        if( mDirection == 1 )
                        {
                            debrisSpeed = -debrisSpeed;
                        }
                        effects.spawnParticle( 0 + GameTimer.nextRandom() % 4, effectX, effectY, debrisSpeed, Integer.MIN_VALUE, -200 );
                        effects.spawnParticle( 0 + GameTimer.nextRandom() % 4, effectX, effectY, debrisSpeed, Integer.MIN_VALUE, -100 );
                        effects.spawnParticle( 0 + GameTimer.nextRandom() % 4, effectX, effectY, debrisSpeed, Integer.MIN_VALUE, -50 );
                    }
                }
                // hit is cleared after every dig step, so the next step needs a fresh hit.
                hit = false;
            }
            else
            {
                // Updates without a dig step set hit, so the step after the next loop counts as a
                // hit.
                hit = true;
            }
        }
        // A state queued by setStateWithNext takes over once the current animation finishes, and
        // mbStateChanged lets consumeStateChanged report it.
        if( mAnimations[mCurrentAnimation].isFinished() && mNextState != -1 )
        {
            setState( mNextState );
            mNextState = -1;
            mbStateChanged = true;
        }
        mTime += delta;
        // Walking interpolates linearly from the previous pixel to the target over 500 ms of
        // mTime. For example, going from x 42 to 70 at mTime 250 gives 42 - (42 - 70) * 250 / 500
        // = 56.
        if( mState == 1 )
        {
            int tileX = mPixelX / 28;
            int tileY = mPixelY / 28;
            int startX = mPixelX;
            boolean up = false;
            up = mScrollingMap.getTileAt( tileX, tileY + 1 ) == 54;
            // Level with the target over tile type 54, time runs at double speed and slot 15 or 14
            // is shown, depending on facing.
            if( mPixelY == mTargetPixelY && up )
            {
                mTime += delta;
                if( mbFacingRight )
                {
                    mCurrentAnimation = 15;
                }
                else
                {
                    mCurrentAnimation = 14;
                }
            }
            int tileIndex = tileX + tileY * mScrollingMap.getColumns();
            // An idle cell effect on the current cell takes back half of delta, which slows the
            // walk.
            if( CellEffects.getInstance().isIdle( tileIndex ) )
            {
                mTime -= delta / 2;
            }
            mPixelX = mPrevPixelX - ( mPrevPixelX - mTargetPixelX ) * mTime / 500;
            mPixelY = mPrevPixelY - ( mPrevPixelY - mTargetPixelY ) * mTime / 500;
            // The sprite offset moves one pixel per update, up to 7 on a sliding target tile and
            // back down to 0 elsewhere.
            if( mScrollingMap.isSlidingTile( getTargetTileIndex() ) )
            {
                mOffsetY = Math.min( 7, mOffsetY + 1 );
            }
            else
            {
                mOffsetY = Math.max( 0, mOffsetY - 1 );
            }
            // On arrival the unit snaps to the target. A sideways move over tile 54 whose next
            // tile is not walkable continues one more tile with the timer restarted. Otherwise the
            // unit enters state 3 with state 0 queued, and a target is set at the tile's top edge
            // when y is off a tile boundary.
            if( mTime >= 500 )
            {
                mPixelX = mTargetPixelX;
                mPixelY = mTargetPixelY;
                int nextTileX;
                if( startX > mPixelX )
                {
                    nextTileX = tileX - 1;
                }
                else
                {
                    nextTileX = tileX + 1;
                }
                if( startX != mPixelX && up && !mScrollingMap.isWalkableAt( nextTileX, tileY ) )
                {
                    if( startX > mPixelX )
                    {
                        mTime = 0;
                        setMoveTarget( mPixelX - 28, mPixelY );
                    }
                    else
                    {
                        mTime = 0;
                        setMoveTarget( mPixelX + 28, mPixelY );
                    }
                }
                else
                {
                    setStateWithNext( 3, 0 );
                    mbStateChanged = true;
                    if( mPixelY % 28 != 0 )
                    {
                        setMoveTarget( mPixelX, mPixelY / 28 * 28 );
                    }
                }
            }
        }
        if( mState == 0 )
        {
            if( getCurrentTileType() == 23 )
            {}
        }
        else if( mState == 7 && mAnimations[mCurrentAnimation].isFinished() )
        {
            setState( 0 );
        }
        // The dig timer counts down only while it is not negative. Once it is at or below 0 and
        // the animation has finished, the unit enters state 3 and then state 0.
        if( mDigTime >= 0 )
        {
            mDigTime -= delta;
            if( mAnimations[mCurrentAnimation].isFinished() && mDigTime <= 0 )
            {
                setStateWithNext( 3, 0 );
            }
        }
        int retCode = mResult;
        mResult = -1;
        return retCode;
    }

    /**
     * Picks the animation slot for mState and facing; states without a case keep the current slot.
     */
    private void selectAnimation()
    {
        switch( mState )
        {
        default:
            return;

        case 2:
            // Digging up uses slot 12, digging down slot 13, and digging sideways slot 7 or 6 by
            // facing.
            if( mDirection == 0 )
            {
                mCurrentAnimation = 12;
            }
            else if( mDirection == 2 )
            {
                mCurrentAnimation = 13;
            }
            else if( mbFacingRight )
            {
                mCurrentAnimation = 7;
            }
            else
            {
                mCurrentAnimation = 6;
            }
            // The dig time is rounded down to whole loops, passed to play, and written back. For
            // example, 1000 ms with a 400 ms loop gives 2 loops and a dig time of 800. Animations
            // with fewer than 3 frames always use exactly one loop.
            int digFrameTime = mDigTime / mAnimations[mCurrentAnimation].getDuration();
            if( mAnimations[mCurrentAnimation].getFrameCount() < 3 )
            {
                digFrameTime = 1;
            }
            mAnimations[mCurrentAnimation].play( 0, digFrameTime, false );
            mDigTime = digFrameTime * mAnimations[mCurrentAnimation].getDuration();
            return;

        case 0:
            if( mbFacingRight )
            {
                mCurrentAnimation = 1;
            }
            else
            {
                mCurrentAnimation = 0;
            }
            return;

        // Horizontal moves also set facing, vertical moves keep it, and a move to the same pixel
        // keeps the slot.
        case 1:
            if( mTargetPixelX > mPixelX )
            {
                mbFacingRight = true;
                mCurrentAnimation = 3;
            }
            else if( mTargetPixelX < mPixelX )
            {
                mbFacingRight = false;
                mCurrentAnimation = 2;
            }
            else if( mTargetPixelY > mPixelY )
            {
                mCurrentAnimation = 5;
            }
            else if( mTargetPixelY < mPixelY )
            {
                mCurrentAnimation = 4;
            }
            return;

        case 3:
            if( mbFacingRight )
            {
                mCurrentAnimation = 11;
            }
            else
            {
                mCurrentAnimation = 10;
            }
            mAnimations[mCurrentAnimation].play( 0, 1, true );
            return;

        case 4:
            if( mbFacingRight )
            {
                mCurrentAnimation = 9;
            }
            else
            {
                mCurrentAnimation = 8;
            }
            mAnimations[mCurrentAnimation].play( 0, 1, true );
            return;

        case 7:
            if( mbFacingRight )
            {
                mCurrentAnimation = 19;
            }
            else
            {
                mCurrentAnimation = 18;
            }
            mAnimations[mCurrentAnimation].play( 0, 1, true );
            return;
        }
    }

    /**
     * Marks tile tx, ty and restarts the indicator animation; the 800 ms reticule wait restarts
     * only when tx is not -1.
     */
    private void showTarget( int tx, int ty, boolean horizontal )
    {
        mTargetX = tx;
        if( mTargetX != -1 )
        {
            mNumberOfTimesWaited = 0;
        }
        mTargetY = ty;
        mReticuleHorizontal = horizontal;
        mIndicatorHoriz.play( 0, 1, true );
    }

    /**
     * Handles one button: 1 right, 3 left, 0 up, 2 down, -1 none. It returns 0 when a walk starts,
     * -3 when the walk is onto an idle cell effect, and tileToDigFrame's value (which can be -1)
     * when a dig starts. It returns -2 when types 31 to 38 are refused at the carry limit, and -1
     * otherwise.
     */
    public int move( int button, UnitManager others )
    {
        // While a dig waits for input after a hit, no button or a button pointing away from the
        // dig cancels it back to state 0; either way, the input is used up.
        if( mState == 2 && waitingForInputAfterHit )
        {
            if( button == -1 || button == 1 && mDirection == 3 || button == 3 && mDirection == 1 || button == 2 && mDirection == 0 || button == 0 && mDirection == 2 )
            {
                setState( 0 );
            }
            return -1;
        }
        // New moves start only from state 0 or 3, and only while the unit is enabled.
        if( ( mState != 0 && mState != 3 ) || !mbEnabled )
        {
            return -1;
        }
        int newx, newy;
        newx = mPixelX;
        newy = mPixelY;
        if( button == 1 )
        {
            newx += 28;
        }
        else
        if( button == 3 )
        {
            newx -= 28;
        }
        else
        if( button == 0 )
        {
            newy -= 28;
            // Upward moves are refused while the unit is above ground, in rows 0 to 3.
            if( isAboveGround() )
            {
                return -1;
            }
        }
        else
        if( button == 2 )
        {
            newy += 28;
        }

        int tilex = newx / 28;
        int tiley = newy / 28;
        // newx < 0 is checked on its own because integer division truncates toward zero, so -14 /
        // 28 gives tile 0.
        if( newx < 0 || tilex < 0 || tilex >= mScrollingMap.getColumns() || tiley < 0 || tiley >= mScrollingMap.getRows() )
        {
            return -1;
        }
        // A waiting unit on the target tile is dug as if it were type 30. The flag lets setState
        // enter digging there even at the carry limit.
        if( others.isWaitingAt( tilex, tiley ) )
        {
            mPendingDiggerFound = true;
            startDig( tilex, tiley, 30, button );
            return -1;
        }
        int s = mScrollingMap.getTileAt( tilex, tiley );
        switch( s )
        {
        default:
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 26:
        case 27:
        case 28:
        case 29:
        case 51:
        case 59:
        case 60:
        case 61:
        case 62:
            // These types start a walk one tile over; applyState inserts a turn first when the
            // button opposes the current facing.
            mDirection = button;
            setMoveTarget( newx, newy );
            applyState( 1, button );
            if( CellEffects.getInstance().isIdle( tilex + tiley * mScrollingMap.getColumns() ) )
            {
                return -3;
            }
            return 0;

        case 30:
        case 41:
        case 42:
        case 43:
        case 53:
        case 54:
        case 57:
        case 58:
            // These types can be dug only sideways or downward; 30, 54 and 57 need 4 cracks and
            // the others 1.
            if( button == 3 || button == 1 || button == 2 )
            {
                if( s != 30 && s != 57 )
                {
                    boolean ladder = s == 54;
                    if( ladder )
                    {
                        mNumberOfCracksLeft = 4;
                    }
                    else
                    {
                        mNumberOfCracksLeft = 1;
                    }
                }
                else
                {
                    mNumberOfCracksLeft = 4;
                }
                startDig( tilex, tiley, s, button );
                return tileToDigFrame( s );
            }
            break;

        case 39:
        case 40:
        case 48:
        case 49:
        case 50:
            // These types can be dug in any direction, with a single crack.
            mNumberOfCracksLeft = 1;
            startDig( tilex, tiley, s, button );
            return tileToDigFrame( s );

        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
            if( !canDig() )
            {
                return -2;
            }
            // A downward press while the unit's own tile is sliding does not dig, and move then
            // returns -1.
            boolean isTrampoline = button == 2 && mScrollingMap.isSlidingTileAt( tilex, tiley - 1 );
            if( !isTrampoline )
            {
                mNumberOfCracksLeft = 1;
                startDig( tilex, tiley, s, button );
                return tileToDigFrame( s );
            }
            break;

        case 44:
            // Type 44 shows the red reticule; the types below show the indicator animation. Both
            // leave move returning -1.
            showTarget( tilex, tiley, true );
            break;

        case 56:
        case 63:
        case 64:
        case 65:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
            showTarget( tilex, tiley, false );
            break;
        }
        return -1;
    }

    public int getDirection()
    {
        return mDirection;
    }

    /**
     * Gives -1 for unlisted types; for 30, 31 to 37, 39 to 43 and 57 the result equals the
     * digTimes index startDig uses.
     */
    private static int tileToDigFrame( int tileType )
    {
        int frame = -1;
        switch( tileType )
        {
        default:
            break;

        case 31:
            frame = 4;
            break;

        case 32:
            frame = 5;
            break;

        case 33:
            frame = 6;
            break;

        case 34:
            frame = 7;
            break;

        case 35:
        case 38:
            frame = 8;
            break;

        case 36:
            frame = 9;
            break;

        case 37:
            frame = 10;
            break;

        case 39:
            frame = 11;
            break;

        case 40:
            frame = 12;
            break;

        case 41:
        case 58:
            frame = 13;
            break;

        case 42:
        case 53:
            frame = 14;
            break;

        case 43:
            frame = 15;
            break;

        case 30:
        case 54:
        case 57:
            frame = 16;
            break;
        }
        return frame;
    }

    /**
     * Faces left only for direction 3, then stores the dug tile and direction, looks up mDigTime
     * and enters state 2. Facing is set before applyState, so a dig never goes through the turn
     * state. It always returns true.
     */
    private boolean startDig( int tx, int ty, int tileType, int theDirection )
    {
        if( theDirection == 3 )
        {
            mbFacingRight = false;
        }
        else
        {
            mbFacingRight = true;
        }
        mnTileX = tx;
        mnTileY = ty;
        mDirection = theDirection;
        byte factor = 1;
        int tile = tileType;
        // Dig time comes from digTimes by tile type, e.g. type 42 reads index 42 - 41 + 13 = 14.
        if( tile != 30 && tile != 57 )
        {
            if( tile >= 41 && tile <= 43 )
            {
                factor = 13;
                mDigTime = GameTables.digTimes[tile - 41 + factor];
            }
            else if( tile >= 31 && tile <= 37 )
            {
                mDigTime = GameTables.digTimes[tile - 31 + 4];
            }
            else if( tile >= 39 && tile <= 40 )
            {
                mDigTime = GameTables.digTimes[tile - 39 + 11];
            }
            else if( tile == 49 || tile == 48 || tile == 50 )
            {
                mDigTime = GameTables.digTimes[12];
            }
            else
            {
                // All other types fall back to index 16, the slot also used for 30 and 57 below.
                mDigTime = GameTables.digTimes[16];
            }
        }
        else
        {
            mDigTime = GameTables.digTimes[16];
        }
        applyState( 2, theDirection );
        return true;
    }

    /**
     * Inserts a turn (state 4) with the requested state queued when the direction is left while
     * facing right, or right while facing left; directions 0 and 2 never turn.
     */
    private void applyState( int state, int theDirection )
    {
        if( theDirection == 3 && mbFacingRight || theDirection == 1 && !mbFacingRight )
        {
            setStateWithNext( 4, state );
        }
        else
        {
            setState( state );
        }
    }

    /**
     * Returns -1 outside the map. Pixels -27 to -1 still map to tile 0 because division truncates
     * toward zero.
     */
    public int getCurrentTileType()
    {
        int tilex = mPixelX / 28;
        int tiley = mPixelY / 28;
        if( tilex < 0 || tilex >= mScrollingMap.getColumns() || tiley < 0 || tiley >= mScrollingMap.getRows() )
        {
            return -1;
        }
        else
        {
            return mScrollingMap.getTileAt( tilex, tiley );
        }
    }

    /**
     * Returns the row-major index of the tile under the move target.
     */
    public int getTargetTileIndex()
    {
        int pixelXTarget = mTargetPixelX / 28;
        int pixelYTarget = mTargetPixelY / 28;
        return pixelXTarget + pixelYTarget * mScrollingMap.getColumns();
    }

    /**
     * Reports a queued state change once and then clears the flag.
     */
    public boolean consumeStateChanged()
    {
        if( mbStateChanged )
        {
            mbStateChanged = false;
            return true;
        }
        else
        {
            return false;
        }
    }

    public void setAlive( boolean bEnable )
    {
        mbEnabled = bEnable;
    }

    /**
     * Entering state 2 reads mnTileX and mnTileY, so startDig must set them first. On a tile with
     * an object, the dig falls back to state 0 at the carry limit unless a waiting unit was found;
     * otherwise it waits for input and arms a dig step. mPendingDiggerFound is cleared on every
     * call, so it affects only the next setState.
     */
    private void setState( int theState )
    {
        if( theState != 0 && theState == 2 )
        {
            int i = mnTileX + mnTileY * mScrollingMap.getColumns();
            if( mScrollingMap.hasObject( i ) )
            {
                if( !canDig() && !mPendingDiggerFound )
                {
                    theState = 0;
                }
                else
                {
                    waitingForInputAfterHit = true;
                    mGenerateCell = true;
                }
            }
            else
            {
                waitingForInputAfterHit = true;
                mGenerateCell = true;
            }
        }
        mState = theState;
        selectAnimation();
        mTime = 0;
        mPendingDiggerFound = false;
    }

    /**
     * Tries four candidate tiles in order: left and right of the previous tile in the previous
     * pixel row, then above and below it in the current pixel column. It takes the first one where
     * isWalkableAt is false and no other unit stands or aims. For example, a previous tile of (3,
     * 5) makes candidate 0 x 70.
     */
    public boolean tryWalkToOpenTile( UnitManager other )
    {
        int walkablex = mPrevPixelX / 28;
        int walkabley = mPrevPixelY / 28;
        int x[];
        x = new int[4];
        x[0] = (walkablex - 1) * 28 + 14;
        x[1] = (walkablex + 1) * 28 + 14;
        x[2] = mPixelX;
        x[3] = mPixelX;
        int y[];
        y = new int[4];
        y[0] = mPrevPixelY;
        y[1] = mPrevPixelY;
        y[2] = getTileBottomY(walkabley - 1);
        y[3] = getTileBottomY(walkabley + 1);
        boolean foundSomething = false;
        int i = 0;
        int nx = 0;
        int ny = 0;
        for( ; i < 4; i++ )
        {
            nx = x[i] / 28;
            ny = y[i] / 28;
            if( !mScrollingMap.isWalkableAt( nx, ny ) &&
                !other.hasUnitAt( nx, ny ) &&
                !other.isTargeted( nx, ny ) )
            {
                foundSomething = true;
                break;
            }
        }

        if( !foundSomething )
        {
            return false;
        }
        // setState(1) picks an animation from the old target, so slot 17 (first candidate) or 16
        // is set after it; isTurning checks exactly these two slots.
        setState( 1 );
        if( i == 0 )
        {
            mCurrentAnimation = 17;
        }
        else
        {
            mCurrentAnimation = 16;
        }
        setMoveTarget( nx * 28 + 14, getTileBottomY(ny) );
        return true;
    }

    public boolean isTurning()
    {
        return mCurrentAnimation == 16 || mCurrentAnimation == 17;
    }

    private void setStateWithNext( int state, int nextState )
    {
        mNextState = nextState;
        setState( state );
    }

    public int getX()
    {
        return mPixelX;
    }

    public int getY()
    {
        return mPixelY;
    }

    /**
     * Returns the current sprite's width; update halves it to place score effects above the unit.
     */
    public int getHeight()
    {
        return mAnimations[mCurrentAnimation].getWidth();
    }

    public int getTileX()
    {
        return mPixelX / 28;
    }

    public int getTileY()
    {
        return mPixelY / 28;
    }

    public int getTileIndex()
    {
        int tilex = mPixelX / 28;
        int tiley = mPixelY / 28;
        return tilex + tiley * mScrollingMap.getColumns();
    }

    public int getState()
    {
        return mState;
    }

    /**
     * Centres the unit in the tile at the bottom pixel row; for example, tile (2, 5) gives (70,
     * 167). A sliding start tile starts with the full 7-pixel offset, and equal start, target and
     * current positions mean no walk is in progress.
     */
    public void setPosition( int tilex, int tiley )
    {
        mPixelX = tilex * 28 + 14;
        mPixelY = getTileBottomY( tiley );
        if( mScrollingMap.isSlidingTile( getTileIndex() ) )
        {
            mOffsetY = 7;
        }
        mTargetPixelY = mPixelY;
        mTargetPixelX = mPixelX;
        mPrevPixelY = mPixelY;
        mPrevPixelX = mPixelX;
    }

    private static int getTileBottomY( int tiley )
    {
        // Returns the bottom pixel row of a tile; for example, row 0 gives 27.
        return 28 * (tiley + 1) - 1;
    }

    public boolean isAboveGround()
    {
        if( mPixelY / 28 < 4 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Records the current position as the walk's start; mTime is not reset here, so callers rely
     * on setState or reset it themselves.
     */
    private void setMoveTarget( int tx, int ty )
    {
        mPrevPixelX = mPixelX;
        mPrevPixelY = mPixelY;
        mTargetPixelX = tx;
        mTargetPixelY = ty;
    }

    public int getGold()
    {
        return mDigCount;
    }

    public void resetGold()
    {
        mDigCount = 0;
    }

    /**
     * mDigCount counts carried gold; it rises here only while below the carry limit, and
     * removeGoldChunk never takes it below 0.
     */
    public void restock()
    {
        if( canDig() )
        {
            mDigCount++;
        }
    }

    public void removeGoldChunk()
    {
        mDigCount = Math.max( 0, mDigCount - 1 );
    }

    /**
     * The dig quota is indexed by GameScreen.capacityLevel.
     */
    private boolean canDig()
    {
        // For example, a limit of 5 allows counts 0 to 4.
        if( mDigCount < GameTables.carryLimits[GameScreen.capacityLevel] )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public int getCollectedScore()
    {
        return mBonusScore;
    }

    public void resetBonusScore()
    {
        mBonusScore = 0;
    }

    public boolean consumeGoldCollected()
    {
        boolean retVal = mGoldCollected;
        mGoldCollected = false;
        return retVal;
    }

    /**
     * Returns the bonus once and then parks Integer.MIN_VALUE. Negating that value overflows back
     * to itself, so the flips in update cannot release it again, and later calls return -1.
     */
    public int consumePendingBonus()
    {
        if( mPendingBonus < 0 )
        {
            return -1;
        }
        int bonus = mPendingBonus;
        mPendingBonus = Integer.MIN_VALUE;
        return bonus;
    }

    public void setPendingBonus( int bonus )
    {
        // The bonus is stored negated and stays locked until a dig step flips it; for example, 300
        // is held as -300.
        mPendingBonus = -bonus;
    }

    /**
     * The flag is ignored; row 0 becomes active again and the slot is reselected for the current
     * state.
     */
    public void resetAnimationSet( boolean unused )
    {
        mAnimations = mAnimationsTable[0];
        selectAnimation();
    }

    private int mState;
    private int mNextState;
    // animation resource ids, one per animation slot
    private static int frameIds[];
    private Sprite mAnimationsTable[][];
    private Sprite mAnimations[];
    private int mCurrentAnimation;
    private boolean mbFacingRight;
    /**
     * Milliseconds since the last setState, which drive the 500 ms walk.
     */
    private int mTime;
    /**
     * Remaining dig milliseconds; the countdown stops once the value is negative.
     */
    private int mDigTime;
    private GameMap mScrollingMap;
    private Sprite mIndicatorHoriz;
    private int mTargetX;
    private int mTargetY;
    private boolean mReticuleHorizontal;
    private int mPrevPixelX;
    private int mPrevPixelY;
    private boolean waitingForInputAfterHit;
    private int mPixelX;
    private int mPixelY;
    private int mTargetPixelX;
    private int mTargetPixelY;
    private int mnTileX;
    private int mnTileY;
    private int mDirection;
    private boolean hit;
    /**
     * Milliseconds the reticule has been shown, reset at 800.
     */
    private int mNumberOfTimesWaited;
    private boolean mGenerateCell;
    /**
     * Cracks still to apply before the dug tile breaks.
     */
    private int mNumberOfCracksLeft;
    private boolean mbEnabled;
    private int mResult;
    private boolean mPendingDiggerFound;
    private int mPendingBonus;
    /**
     * Pixels the sprite is raised on sliding tiles, from 0 to 7.
     */
    private int mOffsetY;
    private int mDigCount;
    private int mBonusScore;
    private Sprite mIndicatorVert;
    private boolean mbIsPlayer;
    private boolean mGoldCollected;
    private boolean mbStateChanged;

    /**
     * frameIds ends as the second array: entry i gives the resource for animation slot i, 20 slots
     * in all.
     */
    static 
    {
        frameIds = (new int[] {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
        });
        frameIds = (new int[] {
            0x50001, 0x400ca, 0x400cd, 0x400d8, 0x400d9, 0x400d1, 0x400d5, 0x50003, 0x50002, 0x400ce,
            0x400d2, 0x400cc, 0x400d0, 0x50000, 0x400d4, 0x400d3, 0x400cb, 0x400d6, 0x400cf, 0x400d7
        });
    }
}
